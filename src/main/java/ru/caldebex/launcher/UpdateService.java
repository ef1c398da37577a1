/*
 * Runs as a bound background service that a client activity drives through Messenger messages. It
 * checks a server manifest against the game package and its data files, downloads missing or
 * mis-sized files, merges and unpacks 7z archives, and fetches the client or launcher APK. Every
 * request arrives on UpdateHandler, which runs on its own HandlerThread, records the sender's
 * replyTo as the target for later replies, and dispatches by message code. checkUpdate must run
 * first, because it fills downloadQueue, sets updateVersionCode and detects the static gameType
 * that updateGameData and hasGameUpdate rely on. downloadGameData then blocks that thread file by
 * file, polling the downloading flag that downloader callbacks clear, and hands the archives to
 * mergeAndUnpack before the APK step.
 */
package ru.caldebex.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import downloader.core.DownloadRequest;
import downloader.core.Downloader;
import downloader.core.DownloaderConfig;
import downloader.core.Error;
import downloader.core.OnDownloadListener;
import downloader.core.OnProgressListener;
import downloader.core.Progress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import ru.caldebex.launcher.UpdateActivity.ClientStatus;
import ru.caldebex.launcher.UpdateActivity.GameType;
import ru.caldebex.launcher.UpdateActivity.UpdateStatus;
import ru.caldebex.launcher.util.DebugLog;

/**
 * Fields are public and shared between the handler thread and the download and network callbacks.
 * The flags below carry state from one call to the next instead of being passed as arguments.
 */
public final class UpdateService extends Service {
   public String clientUrl;
   public String launcherUrl;
   /**
    * Static, so the detected or client-chosen type outlives a single service instance. checkUpdate
    * only detects it while it is still None, and message 8 overwrites it.
    */
   public static GameType gameType = GameType.None;
   /**
    * Set true before each download and cleared by its completion or error callback.
    * downloadGameData polls it to wait for one file at a time.
    */
   public boolean downloading;
   /**
    * Holds paths relative to external storage, such as /Android/data/<package>/files/x.
    * collectFiles fills it and buildDownloadList rewrites it. After downloadGameData it holds only
    * the files whose download failed.
    */
   public ArrayList<String> downloadQueue;
   /**
    * Absolute paths of archives that were downloaded or already on disk; mergeAndUnpack consumes
    * them.
    */
   public ArrayList<String> downloadedFiles;
   /**
    * Replaced by the replyTo of every incoming message. While it is null, every send to the client
    * is skipped.
    */
   public Messenger clientMessenger;
   public Messenger serviceMessenger;
   public UpdateStatus status;
   public ClientStatus updateResult;
   public UpdateHandler handler;
   /**
    * Failures in the current run, subtracted from the file counters in progress messages.
    */
   public int failedDownloads;
   /**
    * Server game version from update.json, compared with the installed package's version code.
    */
   public long updateVersionCode;

   // Maps .obb entries to their .7z archives; a missing full main archive is fetched in four parts.
   private void buildDownloadList() {
      // Works from a copy so the queue can be cleared and refilled in place while the old entries
      // are walked.
      ArrayList prev = new ArrayList(this.downloadQueue);
      this.downloadQueue.clear();
      Iterator it = prev.iterator();

      while(it.hasNext()) {
         String s = (String)it.next();
         // Example: with Full and no local main .7z, the one queued main .obb path becomes four
         // paths ending .7z.001 to .7z.004, in that order. mergeAndUnpack later joins the parts in
         // that same order.
         if (s.contains("main.8.com.rockstargames.gtasa.obb") && gameType == GameType.Full) {
            if (!(new File(Environment.getExternalStorageDirectory().toString() + "/Android/obb/com.rockstargames.gtasa/" + "main.8.com.rockstargames.gtasa.7z")).exists()) {
               this.downloadQueue.add(s.replace("main.8.com.rockstargames.gtasa.obb", "main.8.com.rockstargames.gtasa.7z.001"));
               this.downloadQueue.add(s.replace("main.8.com.rockstargames.gtasa.obb", "main.8.com.rockstargames.gtasa.7z.002"));
               this.downloadQueue.add(s.replace("main.8.com.rockstargames.gtasa.obb", "main.8.com.rockstargames.gtasa.7z.003"));
               this.downloadQueue.add(s.replace("main.8.com.rockstargames.gtasa.obb", "main.8.com.rockstargames.gtasa.7z.004"));
            } else {
               // An archive already on disk is queued whole. downloadGameData sees that it exists
               // and passes it straight to unpacking without downloading.
               this.downloadQueue.add(s.replace("main.8.com.rockstargames.gtasa.obb", "main.8.com.rockstargames.gtasa.7z"));
            }
         } else if (s.contains("main.8.com.rockstargames.gtasa.obb") && gameType == GameType.Lite) {
            // Lite always uses a single archive, fetched from the obb_lite folder chosen in
            // downloadGameData.
            this.downloadQueue.add(s.replace("main.8.com.rockstargames.gtasa.obb", "main.8.com.rockstargames.gtasa.7z"));
         } else if (s.contains("patch.8.com.rockstargames.gtasa.obb")) {
            this.downloadQueue.add(s.replace("patch.8.com.rockstargames.gtasa.obb", "patch.8.com.rockstargames.gtasa.7z"));
         } else {
            // Data-folder files and any other names keep their path and are downloaded as they
            // are.
            this.downloadQueue.add(s);
         }
      }

   }

   /**
    * Downloads each queued file in turn on the calling thread. When reached through message 1 that
    * is the handler thread, so no other service message is handled until this returns. Each file
    * is mapped to a URL under mobile/cachegame/, started with the downloader, and waited on by
    * polling downloading. Failures go back into downloadQueue and are counted. Afterwards archives
    * are merged and unpacked, and then the APK step runs, or message 9 is sent if unpacking
    * failed.
    */
   private void downloadGameData() {
      DebugLog l = new DebugLog();
      l.info("Download Game Data!");
      // Reset per run so progress counts only this run's failures.
      this.failedDownloads = 0;
      this.buildDownloadList();
      // Snapshot of the expanded list. downloadQueue is emptied so that onError can refill it with
      // just the failures.
      final ArrayList q = new ArrayList(this.downloadQueue);
      this.downloadQueue.clear();
      this.downloadedFiles.clear();
      // Mutable holder so the anonymous listeners can read the current index. The loop is the only
      // writer.
      final Counter i = new Counter();
      i.value = 0;

      while(i.value < q.size()) {
         // Resets the client's progress display before each file.
         this.sendProgress(false, "", 0L, 0L);
         this.downloading = true;
         String filePath = (String)q.get(i.value);
         entry:
         {
            String fileFolder;
            // Only paths under the package's obb or data folders are served. Anything else is
            // logged and skipped, and the index still advances at the end of the loop.
            if (filePath.contains("/Android/obb/com.rockstargames.gtasa")) {
               fileFolder = "obb";
            } else {
               if (!filePath.contains("/Android/data/com.rockstargames.gtasa")) {
                  new DebugLog().info("ERROR: INVALID DOWNLOAD FILE");
                  break entry;
               }

               fileFolder = "data";
            }

            new DebugLog().info(i.value + " | " + "filePath = " + filePath);
            // Example: /Android/data/<package>/files/a.dat becomes
            // <base>mobile/cachegame/data/files/a.dat, because the package folder is replaced by
            // the bare folder name.
            String request = DownloadController.instance.getBaseUrl() + "mobile/" + "cachegame/" + filePath.replace("/Android/" + fileFolder + "/com.rockstargames.gtasa/", fileFolder + "/");
            // Lite obb files are requested from obb_lite/ on the server.
            if (gameType == GameType.Lite) {
               request = request.replace("obb/", "obb_lite/");
            }

            new DebugLog().debug("Request uri = " + request + " | " + "/Android/" + fileFolder + "/com.rockstargames.gtasa");
            // fileName keeps any subfolders below the package folder, so the downloader gets it
            // relative to destDir.
            final String fileName = filePath.replace("/Android/" + fileFolder + "/com.rockstargames.gtasa/", "");
            final String destDir = Environment.getExternalStorageDirectory().toString() + "/Android/" + fileFolder + "/com.rockstargames.gtasa";
            final File target = new File(Environment.getExternalStorageDirectory(), filePath);
            // An archive already on disk is treated as complete and only recorded for unpacking.
            // Any other existing file is deleted, so its download starts from nothing.
            if (target.exists() && fileName.contains(".7z")) {
               this.downloadedFiles.add(destDir + File.separator + fileName);
            } else {
               if (target.exists()) {
                  target.delete();
               }

               // Throttles progress messages for this file to at most one per 100 ms.
               final Timestamp timer = new Timestamp();
               timer.millis = System.currentTimeMillis();
               this.downloading = true;
               DownloadRequest downloadRequest = Downloader.download(request, destDir, fileName).build();
               downloadRequest.setOnStartOrResumeListener(null);
               downloadRequest.setOnPauseListener(null);
               downloadRequest.setOnCancelListener(null);
               downloadRequest.setOnProgressListener(new OnProgressListener() {
                  @Override
                  public void onProgress(Progress progress) {
                     UpdateService.this.downloading = true;
                     if (System.currentTimeMillis() - timer.millis > 100L) {
                        timer.millis = System.currentTimeMillis();
                        Message msg = Message.obtain(UpdateService.this.handler, 4);
                        msg.getData().putString("status", UpdateStatus.DownloadGameData.name());
                        msg.getData().putBoolean("withProgress", true);
                        msg.getData().putLong("current", progress.currentBytes);
                        msg.getData().putLong("total", progress.totalBytes);
                        msg.getData().putString("filename", target.getName());
                        // Example: with 5 files and one earlier failure, at index 3 the client
                        // sees file 2 of 4.
                        msg.getData().putLong("totalfiles", (long)q.size() - (long)UpdateService.this.failedDownloads);
                        msg.getData().putLong("currentfile", (long)i.value - (long)UpdateService.this.failedDownloads);
                        msg.replyTo = UpdateService.this.serviceMessenger;
                        Messenger client = UpdateService.this.clientMessenger;
                        if (client != null) {
                           try {
                              client.send(msg);
                           } catch (RemoteException e) {
                              e.printStackTrace();
                           }
                        }
                     }

                  }
               });
               // The listeners only touch flags and lists, which the polling loop below reads
               // after the flag clears.
               downloadRequest.start(new OnDownloadListener() {
                  @Override
                  public void onDownloadComplete() {
                     // Only archives are tracked. Plain files are already in place once
                     // downloaded.
                     if (fileName.contains(".7z")) {
                        UpdateService.this.downloadedFiles.add(destDir + File.separator + fileName);
                     }

                     new DebugLog().debug("onDownloadComplete");
                     UpdateService.this.downloading = false;
                  }

                  @Override
                  public void onError(Error error) {
                     DownloadController.instance.onDownloadFailed();
                     // Requeues the original path, so hasGameDataUpdate still reports pending data
                     // after this run.
                     UpdateService.this.downloadQueue.add((String)q.get(i.value));
                     UpdateService.this.failedDownloads += 1;
                     new DebugLog().debug("onError. " + "ServerError = " + (error != null ? error.isServerError() : null) + ". ConnectionError = " + (error != null ? error.isConnectionError() : null));
                     // Cleared last: the waiting loop moves on to the next file once it sees this.
                     UpdateService.this.downloading = false;
                  }
               });

               // Block until a download callback clears the flag.
               do {
                  try {
                     // Polls every 30 ms. An interrupt is printed and the wait goes on.
                     Thread.sleep(30L);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               } while(this.downloading);
            }
         }

         ++i.value;
      }

      this.downloading = false;
      // Switches the client to the unpacking display before the merge and unpack begin.
      this.sendProgress(true, "", 0L, 0L);
      // The APK step follows only when every archive unpacked.
      if (this.mergeAndUnpack()) {
         this.downloadClientOrInstall();
      } else {
         this.sendError();
      }
   }

   // Message 9: the update failed; UpdateActivity shows its download error.
   private void sendError() {
      Message msg = Message.obtain(this.handler, 9);
      msg.replyTo = this.serviceMessenger;
      Messenger client = this.clientMessenger;
      if (client != null) {
         try {
            client.send(msg);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Each call sends one message with code 4, status CheckUpdate, the unpacking flag and byte
    * counts. The send runs on a new thread, so the caller's copy or download loop continues at
    * once. Callers pass an empty name and zero counts to reset the display.
    */
   private void sendProgress(final boolean unpacking, final String fileName, final long current, final long total) {
      Thread t = new Thread(new Runnable() {
         @Override
         public void run() {
            Message msg = Message.obtain(UpdateService.this.handler, 4);
            msg.getData().putString("status", UpdateStatus.CheckUpdate.name());
            msg.getData().putBoolean("withProgress", true);
            msg.getData().putString("filename", fileName);
            msg.getData().putBoolean("unpacking", unpacking);
            msg.getData().putLong("current", current);
            msg.getData().putLong("total", total);
            msg.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(msg);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }

         }
      });
      t.start();
   }

   // False when the archive could not be unpacked whole.
   private boolean unzipArchive(String outputDirName, String file) {
      try (SevenZFile zipInputStream = new SevenZFile(new File(file))) {
         SevenZArchiveEntry zipEntry = zipInputStream.getNextEntry();
         // Uses a 1 KiB copy buffer. read returns bytes of the current entry only and -1 at its
         // end.
         byte[] buffer = new byte[1024];

         while(zipEntry != null) {
            long iProgressCurrent = 0L;
            long iProgressMax = zipEntry.getSize();
            // Starting at 0 makes the first chunk of each entry report at once, then at most every
            // 100 ms.
            long timer = 0L;
            // outputDirName must end with a separator, because the entry name is appended
            // directly; mergeAndUnpack passes the archive's parent plus a separator. Folders for
            // nested entries are not created here. If an output path cannot be opened, the
            // IOException makes the whole archive return false.
            File outFile = new File(outputDirName + zipEntry.getName());
            // Entries whose canonical path lands outside the output folder, such as names with
            // ../, are skipped and not written.
            if (!isInsideDirectory(outputDirName, outFile)) {
               new DebugLog().info("Skipping archive entry: " + zipEntry.getName());
               zipEntry = zipInputStream.getNextEntry();
               continue;
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
               int len;
               while((len = zipInputStream.read(buffer)) != -1) {
                  fileOutputStream.write(buffer, 0, len);
                  iProgressCurrent += len;
                  if (System.currentTimeMillis() - timer > 100L) {
                     timer = System.currentTimeMillis();
                     // Reports the archive name, together with the bytes written for the current
                     // entry.
                     this.sendProgress(true, (new File(file)).getName(), iProgressCurrent, iProgressMax);
                  }
               }
            }

            zipEntry = zipInputStream.getNextEntry();
         }
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }

   /**
    * Compares canonical paths, which resolve .. and symbolic links. The separator appended to the
    * base keeps a sibling folder with the same prefix from matching. Example: base /a/b accepts
    * /a/b/c but rejects /a/bc/d.
    */
   private static boolean isInsideDirectory(String dirName, File file) throws IOException {
      String base = (new File(dirName)).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return file.getCanonicalPath().startsWith(prefix);
   }

   // False when an archive could not be unpacked; that archive is kept.
   private boolean mergeAndUnpack() {
      // A name containing .7z.00 marks a split part, as produced by buildDownloadList.
      boolean hasParts = false;
      for (String file : this.downloadedFiles) hasParts |= file.contains(".7z" + ".00");
      // Split parts are only expected for the Full main archive.
      if (gameType == GameType.Full && hasParts) {
         // Join the split main archive parts into a single .7z file.
         try (FileOutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/Android/obb/com.rockstargames.gtasa/" + "main.8.com.rockstargames.gtasa.7z" + ".temp")) {
            byte[] bytes = new byte[1024];
            // Walks a copy, because matching parts are removed from downloadedFiles during the
            // walk. Parts are appended in the order downloadGameData added them, which follows the
            // queue order .001 to .004.
            ArrayList obbFileParts = new ArrayList(this.downloadedFiles);
            Iterator zippedFiles = obbFileParts.iterator();

            while(zippedFiles.hasNext()) {
               String obbPart = (String)zippedFiles.next();
               // This part's size is the progress total while it is copied.
               long obbFilePartSize = (new File(obbPart)).length();
               if (obbPart.contains(".7z" + ".00")) {
                  FileInputStream input = new FileInputStream(obbPart);
                  long partPosition = 0L;
                  new DebugLog().info("File merge: " + obbPart);
                  long timer = 0L;

                  int read;
                  while((read = input.read(bytes)) != -1) {
                     output.write(bytes, 0, read);
                     partPosition += (long)read;
                     if (System.currentTimeMillis() - timer > 100L) {
                        timer = System.currentTimeMillis();
                        this.sendProgress(true, (new File(obbPart)).getName(), partPosition, obbFilePartSize);
                     }
                  }
                  input.close();

                  // Removed so the part is not unpacked on its own later.
                  this.downloadedFiles.remove(obbPart);
               }
            }

            output.close();
            this.sendProgress(true, "", 0L, 0L);
            // Parts are deleted only after the merged file is complete and closed.
            zippedFiles = obbFileParts.iterator();

            while(zippedFiles.hasNext()) {
               String obbPart = (String)zippedFiles.next();
               if (obbPart.contains(".7z" + ".00")) {
                  (new File(obbPart)).delete();
               }
            }

            File obbFile = new File(Environment.getExternalStorageDirectory().toString() + "/Android/obb/com.rockstargames.gtasa/" + "main.8.com.rockstargames.gtasa.7z");
            // Any earlier whole archive is removed so the temporary file can be renamed to its
            // name.
            if (obbFile.exists()) {
               obbFile.delete();
            }

            (new File(Environment.getExternalStorageDirectory().toString() + "/Android/obb/com.rockstargames.gtasa/" + "main.8.com.rockstargames.gtasa.7z" + ".temp")).renameTo(obbFile);
            // The merged archive joins the list and is unpacked like any other.
            this.downloadedFiles.add(obbFile.toString());
         } catch (IOException e) {
            // On an IO error the merge stops, the error is printed, and unpacking still runs over
            // whatever is left in downloadedFiles.
            e.printStackTrace();
         }
      }

      // Before unpacking, removes the .obb that each archive replaces. Example:
      // .../patch.8.<package>.7z deletes .../patch.8.<package>.obb.
      Iterator it = this.downloadedFiles.iterator();

      while(it.hasNext()) {
         String file = (String)it.next();
         if (file.contains(".7z")) {
            File oldObbFile = new File(file.replace(".7z", ".obb"));
            if (oldObbFile.exists()) {
               oldObbFile.delete();
            }
         }
      }

      it = this.downloadedFiles.iterator();
      // Stays true only if every archive unpacks.
      boolean unpacked = true;

      while(it.hasNext()) {
         String zipFile = (String)it.next();
         new DebugLog().info("File unzip: " + zipFile);
         // Each archive unpacks into the folder that contains it.
         if (!this.unzipArchive((new File(zipFile)).getParent() + File.separator, zipFile)) {
            // Left out of the list, so it is not deleted below.
            it.remove();
            unpacked = false;
         }
      }

      this.sendProgress(true, "", 0L, 0L);
      // Archives that unpacked are deleted here, since only those are still in the list.
      it = this.downloadedFiles.iterator();

      while(it.hasNext()) {
         String file = (String)it.next();
         if (file.contains(".7z")) {
            (new File(file)).delete();
         }
      }

      return unpacked;
   }

   /**
    * Walks the manifest tree recursively. A dir item recurses into its data array with its name
    * appended to localPath. A file item is queued when the local file is missing or its length
    * differs from the size string. Queued paths drop the external storage prefix, so
    * <storage>/Android/data/<package>/files/ plus a.dat queues
    * /Android/data/<package>/files/a.dat. A JSONException ends only the current array, because
    * each recursive call catches its own. A non-numeric size throws NumberFormatException to the
    * caller.
    */
   void collectFiles(String localPath, JSONArray data) {
      try {
         int i = 0;

         while(true) {
            if (i >= data.length()) {
               return;
            }

            JSONObject item = data.getJSONObject(i);
            // Items of any other type are ignored.
            if (item.getString("type").equals("dir")) {
               this.collectFiles(localPath + item.getString("name") + "/", item.getJSONArray("data"));
            } else if (item.getString("type").equals("file")) {
               File localFile = new File(localPath + item.getString("name"));
               if (!localFile.exists()) {
                  this.downloadQueue.add(localPath.replace(Environment.getExternalStorageDirectory().toString(), "") + item.getString("name"));
               } else if (localFile.length() != Long.parseLong(item.getString("size"))) {
                  this.downloadQueue.add(localPath.replace(Environment.getExternalStorageDirectory().toString(), "") + item.getString("name"));
               }
            }

            ++i;
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * The first array is checked against the data folder. The second is checked against the obb
    * folder for Full, the third for Lite, and neither for None.
    */
   public final void collectMissingFiles(JSONArray data, JSONArray obb, JSONArray litedata) {
      this.collectFiles(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/", data);
      if (gameType == GameType.Full) {
         this.collectFiles(Environment.getExternalStorageDirectory() + "/Android/obb/com.rockstargames.gtasa/", obb);
      } else if (gameType == GameType.Lite) {
         this.collectFiles(Environment.getExternalStorageDirectory() + "/Android/obb/com.rockstargames.gtasa/", litedata);
      }

   }

   /**
    * Counts obb files present with exactly the listed size. Full wins if every entry of the first
    * list matches, otherwise Lite if every entry of the second does, else None. Example: 2 of 3
    * full files correct falls through to the lite check. An empty list counts as fully present,
    * and a JSON error returns None.
    */
   GameType detectGameType(JSONArray full, JSONArray lite) {
      try {
         int exists = 0;

         for(int i = 0; i < full.length(); ++i) {
            JSONObject file = full.getJSONObject(i);
            File localFile = new File(Environment.getExternalStorageDirectory() + "/Android/obb/com.rockstargames.gtasa/" + file.getString("name"));
            if (localFile.exists() && localFile.length() == Long.parseLong(file.getString("size"))) {
               ++exists;
            }
         }

         if (exists >= full.length()) {
            return GameType.Full;
         }

         exists = 0;

         for(int i = 0; i < lite.length(); ++i) {
            JSONObject file = lite.getJSONObject(i);
            File localFile = new File(Environment.getExternalStorageDirectory() + "/Android/obb/com.rockstargames.gtasa/" + file.getString("name"));
            if (localFile.exists() && localFile.length() == Long.parseLong(file.getString("size"))) {
               ++exists;
            }
         }

         if (exists >= lite.length()) {
            return GameType.Lite;
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return GameType.None;
   }

   /**
    * Fetches mobile/update.json through a new Volley queue. Volley delivers the listeners on the
    * main thread by default, not on the handler thread. Entries 0, 1 and 2 of the data array hold
    * the data-folder list, the full obb list and the lite obb list. On success this rebuilds
    * downloadQueue and sets updateResult, which the client reads with message 5.
    */
   public final void checkUpdate() {
      new DebugLog().debug("checkUpdate()");
      // Sends a status message only if the status actually changes.
      this.setStatus(UpdateStatus.CheckUpdate);
      Volley.newRequestQueue(this.getApplicationContext()).add(new StringRequest(DownloadController.instance.getBaseUrl() + "mobile/update.json", new Response.Listener<String>() {
         @Override
         public void onResponse(String response) {
            try {
               JSONObject json = new JSONObject(response);
               // A non-numeric version throws NumberFormatException, which the catch below
               // handles.
               UpdateService.this.updateVersionCode = Long.parseLong(json.getString("gameVersionCode"));
               new DebugLog().info("mUpdateVersionCode = " + UpdateService.this.updateVersionCode);
               JSONArray mobile = json.getJSONArray("data").getJSONObject(0).getJSONArray("data");
               JSONArray data = json.getJSONArray("data").getJSONObject(1).getJSONArray("data");
               JSONArray litedata = json.getJSONArray("data").getJSONObject(2).getJSONArray("data");
               // A fresh list, so entries from an earlier check do not remain.
               UpdateService.this.downloadQueue = new ArrayList();
               // Detection runs only while the type is None, so a type set by message 8 is kept.
               if (UpdateService.gameType == GameType.None) {
                  UpdateService.gameType = UpdateService.this.detectGameType(data, litedata);
               }

               new DebugLog().info("mGameType = " + UpdateService.gameType.name());
               UpdateService.this.sendGameType(UpdateService.gameType);
               // With None nothing is queued and the status stays CheckUpdate. updateResult keeps
               // the Unknown that sendGameType set.
               if (UpdateService.gameType != GameType.None) {
                  UpdateService.this.collectMissingFiles(mobile, data, litedata);
                  // NotExist takes precedence. UpdateRequired needs a version mismatch or at least
                  // one queued file.
                  if (!UpdateService.this.isGameInstalled()) {
                     UpdateService.this.updateResult = ClientStatus.NotExist;
                  } else if (UpdateService.this.hasGameUpdate() || UpdateService.this.hasGameDataUpdate()) {
                     UpdateService.this.updateResult = ClientStatus.UpdateRequired;
                  } else {
                     UpdateService.this.updateResult = ClientStatus.Updated;
                  }

                  UpdateService.this.setStatus(UpdateStatus.Undefined);
               }
            } catch (JSONException | NumberFormatException e) {
               e.printStackTrace();
               UpdateService.this.updateResult = ClientStatus.Unknown;
               // Posts message 5 to this service's own handler with the client as replyTo.
               // handleMessage keeps that client and answers with the Unknown result.
               Message msg = Message.obtain(UpdateService.this.handler, 5);
               msg.replyTo = UpdateService.this.clientMessenger;
               msg.sendToTarget();
            }

         }
      }, new Response.ErrorListener() {
         @Override
         public void onErrorResponse(VolleyError error) {
            UpdateService.this.updateResult = ClientStatus.Unknown;
            // Network errors skip the handler and send the Unknown result straight to the client.
            Message msg = Message.obtain(UpdateService.this.handler, 5);
            msg.getData().putString("status", UpdateService.this.updateResult.name());
            msg.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(msg);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }

         }
      }));
   }

   /**
    * Starts the client APK download into the public Downloads folder and returns without waiting.
    * Progress goes out as message 4 with status DownloadGame and a fixed count of 1 of 1 files.
    * Completion sends message 2 with the APK path, and failure sends message 9 through sendError.
    */
   public final void downloadClientApk() {
      this.clientUrl = DownloadController.instance.getBaseUrl() + "mobile/" + "apk/samp.apk";
      final Timestamp timer = new Timestamp();
      timer.millis = System.currentTimeMillis();
      // Stays true while the download runs. This method does not poll it.
      this.downloading = true;
      DownloadRequest downloadRequest = Downloader.download(this.clientUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), "samp_client.apk").build();
      downloadRequest.setOnStartOrResumeListener(null);
      downloadRequest.setOnPauseListener(null);
      downloadRequest.setOnCancelListener(null);
      downloadRequest.setOnProgressListener(new OnProgressListener() {
         @Override
         public void onProgress(Progress progress) {
            UpdateService.this.downloading = true;
            if (System.currentTimeMillis() - timer.millis > 100L) {
               timer.millis = System.currentTimeMillis();
               Message msg = Message.obtain(UpdateService.this.handler, 4);
               msg.getData().putString("status", UpdateStatus.DownloadGame.name());
               msg.getData().putBoolean("withProgress", true);
               msg.getData().putLong("current", progress.currentBytes);
               msg.getData().putLong("total", progress.totalBytes);
               msg.getData().putString("filename", "samp.apk");
               msg.getData().putLong("totalfiles", 1L);
               msg.getData().putLong("currentfile", 1L);
               msg.replyTo = UpdateService.this.serviceMessenger;
               Messenger client = UpdateService.this.clientMessenger;
               if (client != null) {
                  try {
                     client.send(msg);
                  } catch (RemoteException e) {
                     e.printStackTrace();
                  }
               }
            }

         }
      });
      downloadRequest.start(new OnDownloadListener() {
         @Override
         public void onDownloadComplete() {
            // Built from the same folder and file name that were passed to the downloader.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "samp_client.apk");
            Message msg = Message.obtain(UpdateService.this.handler, 2);
            msg.getData().putBoolean("status", true);
            msg.getData().putString("apkPath", file.getAbsolutePath());
            msg.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(msg);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }

            UpdateService.this.setStatus(UpdateStatus.Undefined);
            UpdateService.this.downloading = false;
         }

         @Override
         public void onError(Error error) {
            UpdateService.this.downloading = false;
            DownloadController.instance.onDownloadFailed();
            UpdateService.this.sendError();
            new DebugLog().debug("onError. " + "ServerError = " + (error != null ? error.isServerError() : null) + ". ConnectionError = " + (error != null ? error.isConnectionError() : null));
         }
      });
   }

   /**
    * Follows the same flow as downloadClientApk, for the launcher APK. Any earlier file of that
    * name is deleted first. Progress uses message 6, completion sends message 8, and success moves
    * the status to CheckFiles.
    */
   public final void downloadLauncherApk() {
      File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "samp_launcher.apk");
      if (file.exists()) {
         file.delete();
      }

      this.launcherUrl = DownloadController.instance.getBaseUrl() + "mobile/" + "launcher/app-debug.apk";
      final Timestamp timer = new Timestamp();
      timer.millis = System.currentTimeMillis();
      this.downloading = true;
      DownloadRequest downloadRequest = Downloader.download(this.launcherUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), "samp_launcher.apk").build();
      downloadRequest.setOnStartOrResumeListener(null);
      downloadRequest.setOnPauseListener(null);
      downloadRequest.setOnCancelListener(null);
      downloadRequest.setOnProgressListener(new OnProgressListener() {
         @Override
         public void onProgress(Progress progress) {
            UpdateService.this.downloading = true;
            if (System.currentTimeMillis() - timer.millis > 100L) {
               timer.millis = System.currentTimeMillis();
               Message msg = Message.obtain(UpdateService.this.handler, 6);
               msg.getData().putString("status", UpdateStatus.DownloadLauncherUpdate.name());
               msg.getData().putBoolean("withProgress", true);
               msg.getData().putLong("current", progress.currentBytes);
               msg.getData().putLong("total", progress.totalBytes);
               msg.getData().putString("filename", "samp_launcher.apk");
               msg.getData().putLong("totalfiles", 1L);
               msg.getData().putLong("currentfile", 1L);
               msg.replyTo = UpdateService.this.serviceMessenger;
               Messenger client = UpdateService.this.clientMessenger;
               if (client != null) {
                  try {
                     client.send(msg);
                  } catch (RemoteException e) {
                     e.printStackTrace();
                  }
               }
            }

         }
      });
      downloadRequest.start(new OnDownloadListener() {
         @Override
         public void onDownloadComplete() {
            Message msg = Message.obtain(UpdateService.this.handler, 8);
            msg.getData().putBoolean("status", true);
            msg.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(msg);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }

            UpdateService.this.setStatus(UpdateStatus.CheckFiles);
            UpdateService.this.downloading = false;
         }

         @Override
         public void onError(Error error) {
            UpdateService.this.downloading = false;
            DownloadController.instance.onDownloadFailed();
            UpdateService.this.sendError();
            new DebugLog().debug("onError. " + "ServerError = " + (error != null ? error.isServerError() : null) + ". ConnectionError = " + (error != null ? error.isConnectionError() : null));
         }
      });
   }

   /**
    * True while downloadQueue has entries. After checkUpdate these are missing or mis-sized files;
    * after downloadGameData they are only the failed ones.
    */
   public final boolean hasGameDataUpdate() {
      new DebugLog().info("isGameDataUpdateExists");
      return !this.downloadQueue.isEmpty();
   }

   /**
    * True when the package manager finds the package; a missing package throws
    * NameNotFoundException.
    */
   public final boolean isGameInstalled() {
      PackageManager pm = this.getPackageManager();

      try {
         pm.getPackageInfo("com.rockstargames.gtasa", 128);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }

   /**
    * Returns true unless the installed package's version code is non-zero and equals
    * updateVersionCode. Example: installed 14 with server 14 gives false. Server 15, a missing
    * package or a null PackageManager give true.
    */
   public final boolean hasGameUpdate() {
      new DebugLog().info("isGameUpdateExists");
      PackageManager pm = this.getPackageManager();

      PackageInfo pGame;
      if (pm != null) {
         try {
            pGame = pm.getPackageInfo("com.rockstargames.gtasa", 1);
         } catch (PackageManager.NameNotFoundException e) {
            return true;
         }
      } else {
         pGame = null;
      }

      long currentVersionCode = 0L;
      // The long version code exists from API 28; older releases only have the int field.
      if (Build.VERSION.SDK_INT >= 28) {
         currentVersionCode = pGame != null ? pGame.getLongVersionCode() : 0L;
      } else {
         currentVersionCode = pGame != null ? (long)pGame.versionCode : 0L;
      }

      long requiredVersionCode = this.updateVersionCode;
      new DebugLog().debug("isGameUpdateExists -> currentVersionCode " + currentVersionCode + " | mUpdateVersionCode " + requiredVersionCode);
      // Until checkUpdate sets updateVersionCode it is 0, so any installed version counts as
      // needing an update.
      boolean result = currentVersionCode != 0L && currentVersionCode == this.updateVersionCode;
      return !result;
   }

   /**
    * Resets updateResult to Unknown and sends message 10 with the type name. checkUpdate
    * overwrites updateResult afterwards unless the type is None.
    */
   public final void sendGameType(GameType type) {
      this.updateResult = ClientStatus.Unknown;
      Message msg = Message.obtain(this.handler, 10);
      msg.getData().putString("gameType", type.name());
      msg.replyTo = this.serviceMessenger;
      Messenger client = this.clientMessenger;
      if (client != null) {
         try {
            client.send(msg);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Sends a status message only when the status differs from the current one, so repeating a
    * status sends nothing.
    */
   public final void setStatus(UpdateStatus status) {
      if (status.name().length() != 0 && this.status != status) {
         this.status = status;
         Message msg = Message.obtain(this.handler, 4);
         msg.getData().putString("status", this.status.name());
         msg.replyTo = this.serviceMessenger;
         Messenger client = this.clientMessenger;
         if (client != null) {
            try {
               client.send(msg);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }
      }

   }

   @Override
   public IBinder onBind(Intent intent) {
      // Clients reach the service only through this Messenger's binder, whose messages
      // UpdateHandler handles.
      return this.serviceMessenger != null ? this.serviceMessenger.getBinder() : null;
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning false means onRebind is not called for later binds.
      return false;
   }

   @Override
   public void onCreate() {
      // Background HandlerThread. Every message, including the blocking downloadGameData, runs on
      // it and not on the main thread.
      HandlerThread thread = new HandlerThread("ServiceStartArguments", 10);
      thread.start();
      Context context = this.getApplicationContext();
      DownloaderConfig.Builder builder = DownloaderConfig.newBuilder();
      // The downloader is set up here, before any download method can run, with its database
      // enabled and 30000 read and connect timeouts.
      builder.setDatabaseEnabled(true);
      builder.setReadTimeout(30000);
      builder.setConnectTimeout(30000);
      Downloader.initialize(context, builder.build());
      this.handler = new UpdateHandler(thread.getLooper());
      this.serviceMessenger = new Messenger(this.handler);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // START_STICKY asks the system to recreate the service after it is killed.
      return START_STICKY;
   }

   @Override
   public void onRebind(Intent intent) {
   }

   @Override
   public void onDestroy() {
      // quitSafely lets messages that are already due finish, then ends the HandlerThread.
      this.handler.getLooper().quitSafely();
   }

   /**
    * Defaults: status Undefined, result NotExist until a check runs, and empty lists and URLs.
    */
   public UpdateService() {
      this.status = UpdateStatus.Undefined;
      this.updateResult = ClientStatus.NotExist;
      this.clientUrl = "";
      this.launcherUrl = "";
      this.downloading = false;
      this.downloadQueue = new ArrayList();
      this.downloadedFiles = new ArrayList();
      this.failedDownloads = 0;
   }

   /**
    * Downloads the client APK when hasGameUpdate is true. Otherwise it at once sends message 2
    * with a client APK path in this app's external files folder.
    */
   public final void downloadClientOrInstall() {
      if (this.hasGameUpdate()) {
         this.setStatus(UpdateStatus.DownloadGame);
         this.downloadClientApk();
      } else {
         this.setStatus(UpdateStatus.Undefined);
         File file = new File(this.getExternalFilesDir((String)null), "samp_client.apk");
         Message msg = Message.obtain(this.handler, 2);
         msg.getData().putBoolean("status", true);
         msg.getData().putString("apkPath", file.getAbsolutePath());
         msg.replyTo = this.serviceMessenger;
         Messenger client = this.clientMessenger;
         if (client != null) {
            try {
               client.send(msg);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         // Sends nothing, because the status is already Undefined from the call above.
         this.setStatus(UpdateStatus.Undefined);
      }

   }

   /**
    * With files queued, this runs downloadGameData and returns only after downloading, unpacking
    * and starting the APK step. With nothing queued it replies with message 1 and status true.
    */
   public final void updateGameData() {
      if (this.hasGameDataUpdate()) {
         this.setStatus(UpdateStatus.DownloadGameData);
         this.downloadGameData();
      } else {
         new DebugLog().debug("updateGameData()");
         Message msg = Message.obtain(this.handler, 1);
         msg.getData().putBoolean("status", true);
         msg.replyTo = this.serviceMessenger;
         Messenger client = this.clientMessenger;
         if (client != null) {
            try {
               client.send(msg);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Runs on the service's HandlerThread. Each message first becomes the reply target, so one
    * without replyTo silences later replies until another client message arrives. Codes 0 and 7
    * check for updates, 1 updates game data and 2 runs the APK step. Codes 4 and 5 echo the
    * current status and updateResult, 6 downloads the launcher, and 8 sets the game type, then
    * checks. Other codes are only logged.
    */
   private final class UpdateHandler extends Handler {
      public UpdateHandler(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
         UpdateService.this.clientMessenger = msg.replyTo;
         new DebugLog().info("============" + msg.what);
         switch(msg.what) {
         case 0:
            UpdateService.this.checkUpdate();
            break;
         case 1:
            UpdateService.this.updateGameData();
            break;
         case 2:
            UpdateService.this.downloadClientOrInstall();
            break;
         case 4: {
            Message uiMsg = Message.obtain(UpdateService.this.handler, 4);
            uiMsg.getData().putString("status", UpdateService.this.status.name());
            uiMsg.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(uiMsg);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }
            break;
         }
         case 5: {
            Message updateMsg = Message.obtain(UpdateService.this.handler, 5);
            updateMsg.getData().putString("status", UpdateService.this.updateResult.name());
            updateMsg.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(updateMsg);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }
            break;
         }
         case 6:
            UpdateService.this.setStatus(UpdateStatus.DownloadLauncherUpdate);
            UpdateService.this.downloadLauncherApk();
            break;
         case 7:
            new DebugLog().info("UPDATE_STATUS_GAME");
            UpdateService.this.checkUpdate();
            break;
         case 8:
            // valueOf needs an exact enum name. A missing or unknown name throws, and checkUpdate
            // does not run.
            UpdateService.gameType = GameType.valueOf(msg.getData().getString("gameType"));
            UpdateService.this.checkUpdate();
            break;
         }
      }
   }
}

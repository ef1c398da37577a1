/*
 * Runs the launcher's main screen. On start it first tries to hand over to the separately
 * installed game client; if that fails it builds a three-tab pager (information, servers,
 * settings). Once the tabs are laid out, three shared server lists are filled: two from JSON files
 * fetched with Volley, and favorites built from FavoritesStore, whose live details a background
 * ServerQueryTask keeps polling over ServerQuery. Each list change is followed by a walk over the
 * ServersFragment child pages that notifies the adapter of the page at initial position 0. A
 * throwaway GLSurfaceView records the GPU renderer and type into FileUtils, then removes itself;
 * installClient opens the system installer and onActivityResult retries the launch.
 */
package ru.caldebex.launcher;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.caldebex.launcher.status.GameVersion;
import ru.caldebex.launcher.fragments.InformationFragment;
import ru.caldebex.launcher.fragments.ServerPageFragment;
import ru.caldebex.launcher.fragments.ServersFragment;
import ru.caldebex.launcher.fragments.SettingsFragment;
import ru.caldebex.launcher.server.FavoritesStore;
import ru.caldebex.launcher.server.ServerAddress;
import ru.caldebex.launcher.server.ServerInfo;
import ru.caldebex.launcher.server.ServerQuery;
import ru.caldebex.launcher.storage.FileStorage;
import ru.caldebex.launcher.util.DebugLog;
import ru.caldebex.launcher.util.FileUtils;
import ru.caldebex.launcher.util.ViewPagerWithoutSwipe;

/**
 * The server lists are final and handed out by reference: fragments read them through
 * getServersByType, while network callbacks and ServerQueryTask write into the same instances, so
 * they are only ever cleared or filled in place.
 */
public class MainActivity extends AppCompatActivity {
    // Storage for serverinfo objects

    private final ArrayList<ServerInfo> officialServers = new ArrayList<>();
    /**
     * Filled from the internet.json response (type 1, source HOSTED), while the official list
     * comes from hosted.json; an empty list is what lets loadServers start a fetch and onResponse
     * accept one.
     */
    private final ArrayList<ServerInfo> hostedServers = new ArrayList<>();
    /**
     * Built by loadFavorites from FavoritesStore; ServerQueryTask later overwrites name, player
     * counts and password flag of these entries from its worker thread, matching on address and
     * port.
     */
    private final ArrayList<ServerInfo> favoriteServers = new ArrayList<>();

    //Filter
    private GameVersion filter = GameVersion.None;



    /**
     * Container that the GPU detection view is added to in onCreate and removed from once the GL
     * surface exists.
     */
    private RelativeLayout rootLayout;
    private GLSurfaceView glView;
    // The favorites query; onDestroy cancels it.
    private ServerQueryTask queryTask;

    
    /**
     * Used only to get a GL context for GPU detection: onSurfaceCreated runs once on the GL
     * thread, and the resize and draw callbacks stay empty because nothing is ever drawn.
     */
    private GLSurfaceView.Renderer glRenderer = new GLSurfaceView.Renderer() {
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // Получаем имя и расширения OpenGL
            String gl_renderer = unused.glGetString(GL10.GL_RENDERER);
            // The extension string is one space-separated list, so plain substring checks decide
            // the GPU class below.
            String gl_extensions = unused.glGetString(GL10.GL_EXTENSIONS);
            FileUtils.renderer = gl_renderer;
            // Order decides ties: a driver listing PVRTC and also S3TC, DXT1 or ATC is classed
            // POWERVR, because that check comes first.
            if (gl_extensions.contains("GL_IMG_texture_compression_pvrtc")) {
                // PowerVR...
                FileUtils.gpuType = FileUtils.GpuType.POWERVR;
            } else if (gl_extensions.contains("GL_EXT_texture_compression_dxt1") || gl_extensions.contains("GL_EXT_texture_compression_s3tc") || gl_extensions.contains("GL_AMD_compressed_ATC_texture")) {
                // adreno
                FileUtils.gpuType = FileUtils.GpuType.ADRENO;
            } else {
                // Any driver that lists none of the four compression extensions checked above
                // lands here.
                FileUtils.gpuType = FileUtils.GpuType.OTHER;
            }

            // Views may only be changed on the UI thread, not this GL thread, so the removal is
            // posted there; detaching the GLSurfaceView stops its GL thread once detection is
            // done.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Убираем GLSurfaceView из нашего Layout
                        rootLayout.removeView(glView);
                }
            });
        }
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }
        public void onDrawFrame(GL10 gl) {
        }

    };


    /**
     * Adds one placeholder entry per stored address, refreshes the first server page, then starts
     * ServerQueryTask to replace the placeholders with live data. It does nothing while the list
     * holds entries; if FavoritesStore has no usable address the list stays empty, so a later call
     * repeats the work and starts another task.
     */
    void loadFavorites(){
        if(getFavoriteServers().isEmpty())
        {
            ArrayList<ServerAddress> data = FavoritesStore.getAll();
            for(ServerAddress addr: data)
            {
                // Hosts shorter than three characters are skipped here and in ServerQueryTask
                // alike, so the placeholders and the set of queried addresses stay in step.
                if(addr.host.length() < 3) continue;
                DebugLog logger = new DebugLog();
                logger.info("Add Favorite Server: " + addr.host + ":" + addr.port);

                // Placeholder values: the name Loading... and zero players remain until the query
                // task gets a complete answer from this address and port.
                ServerInfo serverInf = new ServerInfo();

                serverInf.setType(0);
                serverInf.setNumber(0);
                serverInf.setName("Loading...");
                serverInf.setAddress(addr.host);
                serverInf.setPort(addr.port);
                serverInf.setPlayers(0);
                serverInf.setMaxPlayers(0);
                serverInf.setStatus(ServerInfo.ServerStatus.ONLINE);
                serverInf.setTimeout(12);
                serverInf.setFavorite(true);
                // Favorites get source OFFICIAL and type 0 whatever list the server also appears
                // in.
                serverInf.setSource(ServerInfo.ServerSource.OFFICIAL);


                getFavoriteServers().add(serverInf);
            }


            // Only the page whose initial position is 0 is refreshed; ServersFragment instances
            // not yet added are skipped.
            FragmentManager fragmentManager = getSupportFragmentManager();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof ServersFragment) {

                    // A ServersFragment that is not added has no pages to refresh
                    if (!fragment.isAdded()) continue;

                    for (Fragment pagerFragment : fragment.getChildFragmentManager().getFragments()) {
                        if (pagerFragment instanceof ServerPageFragment) {
                            ServerPageFragment serverPageFragment = (ServerPageFragment)pagerFragment;
                            if (serverPageFragment.getInitialPagePosition() == 0) {
                                View listLayout = pagerFragment.requireView();
                                RecyclerView list = listLayout.findViewById(R.id.list);
                                RecyclerView.Adapter adapter = list.getAdapter();
                                // Posting runs the notification on the list's UI queue after this
                                // method returns rather than during it.
                                list.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // Kept in the field so onDestroy can cancel it; the three null params are never read
            // by doInBackground.
            queryTask = new ServerQueryTask();
            queryTask.execute(null, null, null);
        }
    }

    /**
     * Returns the current filter; nothing in this class changes it from GameVersion.None.
     */
    public final GameVersion getFilter() {
        return filter;
    }

    /**
     * Starts work only for lists that are still empty, so a call after every list is filled
     * fetches nothing; onCreate calls it from the tab post once the layout is up.
     */
    public final void loadServers() {
        // Вот здесь начинаем
        int attempt = 0;

        // The official list is fetched from hosted.json under the storage base directory, the
        // hosted list below from internet.json; attempt starts at 0 and is passed along unchanged.
        if (getOfficialServers().isEmpty())
            fetchServerList(FileStorage.instance.getBaseDir() + "hosted.json", attempt, true);

        if (getHostedServers().isEmpty()) {
            fetchServerList(FileStorage.instance.getBaseDir() + "internet.json", attempt, false);
        }

        // loadFavorites repeats this emptiness check itself before building entries.
        if (getFavoriteServers().isEmpty()) {
            loadFavorites();
        }


    }

    /**
     * Requests one JSON file with Volley, which delivers the result on the main thread, and parses
     * its query array into the official or hosted list. Each call builds a new request queue.
     * Every failure, network or parse, calls FileStorage.clearCache and then this method again
     * with the same url, attempt and flag, so requests repeat until one response is parsed.
     */
    public final void fetchServerList(final String url, final int attempt, final boolean official) {
        // recursive attempts

        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // check if servers are already loaded
                    if (official) {
                        // Two requests for one list can be in flight, for example after
                        // loadServers runs twice; whichever response arrives second finds the list
                        // filled and is dropped, so rows are not added twice.
                        if (!getOfficialServers().isEmpty())  return;
                    } else {
                        if (!getHostedServers().isEmpty()) return;
                    }

                    // Volley decodes a body without a charset header as ISO-8859-1; turning the
                    // text back into those bytes and decoding as UTF-8 restores multibyte text,
                    // e.g. a Cyrillic letter sent as two UTF-8 bytes arrives as two Latin-1
                    // characters and comes back as one.
                    String responseString = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

                    JSONObject jsonObject = new JSONObject(responseString);
                    // Each item must carry number, name, ip, port, online, maxplayers and
                    // password; a missing key or wrong type throws and sends the whole response to
                    // the catch below.
                    JSONArray jsonArray = jsonObject.getJSONArray("query");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        ServerInfo serverInfo = new ServerInfo();

                        // Type 0 marks rows from the official fetch, 1 rows from the hosted fetch.
                        serverInfo.setType(official ? 0 : 1);
                        serverInfo.setNumber(item.getInt("number"));
                        serverInfo.setName(item.getString("name"));
                        serverInfo.setAddress(item.getString("ip"));
                        serverInfo.setPort(item.getInt("port"));
                        serverInfo.setPlayers(item.getInt("online"));
                        serverInfo.setMaxPlayers((item.getInt("maxplayers")));
                        serverInfo.setHasPassword((item.getBoolean("password")));
                        serverInfo.setStatus(ServerInfo.ServerStatus.ONLINE);
                        serverInfo.setTimeout(12);
                        // The star comes from FavoritesStore by address and port, so a server
                        // shows as favorite here although it is a separate object from its entry
                        // in favoriteServers.
                        serverInfo.setFavorite(FavoritesStore.isFavorite(serverInfo.getAddress(), serverInfo.getPort()));

                        // skip servers with black listed names
                        if (!serverInfo.getName().contains("cock"))
                        {
                            if (official) {
                                serverInfo.setSource(ServerInfo.ServerSource.OFFICIAL);
                                getOfficialServers().add(serverInfo);
                            } else {
                                serverInfo.setSource(ServerInfo.ServerSource.HOSTED);
                                getHostedServers().add(serverInfo);
                            }
                        }
                    }

                    // The refresh runs inside the try: a page without a view makes requireView
                    // throw, a list without adapter makes requireNonNull throw, and either one
                    // empties the freshly filled list and starts a new fetch.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    for (Fragment fragment : fragmentManager.getFragments()) {
                        if (fragment instanceof ServersFragment) {

                            // A ServersFragment that is not added has no pages to refresh
                            if (!fragment.isAdded()) continue;

                            for (Fragment pagerFragment : fragment.getChildFragmentManager().getFragments()) {
                                if (pagerFragment instanceof ServerPageFragment) {
                                    ServerPageFragment serverPageFragment = (ServerPageFragment)pagerFragment;
                                    if (serverPageFragment.getInitialPagePosition() == 0) {
                                        View listLayout = pagerFragment.requireView();
                                        RecyclerView list = (RecyclerView) listLayout.findViewById(R.id.list);

                                        Objects.requireNonNull(list.getAdapter()).notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Exception ex) {
                    new DebugLog().warn("cant load info " + official);
                    // Items added before the failure are dropped, so the retry below fills the list
                    // again.
                    (official ? getOfficialServers() : getHostedServers()).clear();

                    FileStorage.instance.clearCache();

                    // Same recovery as the error listener below: clear the storage cache, then
                    // request the same file again.
                    if(official)
                        fetchServerList(FileStorage.instance.getBaseDir() + "hosted.json",  attempt, official);
                    else
                        fetchServerList(FileStorage.instance.getBaseDir() + "internet.json", attempt, official);

                }
            }
        }, new Response.ErrorListener() {
            // Called for network failures and HTTP error statuses; the list was not touched on
            // this path, so only the cache is cleared before the retry.
            @Override
            public void onErrorResponse(VolleyError error) {
                new DebugLog().warn("cant load info " + official);

                FileStorage.instance.clearCache();
                if(official)
                    fetchServerList(FileStorage.instance.getBaseDir() + "hosted.json", attempt, official);
                else
                    fetchServerList(FileStorage.instance.getBaseDir() + "internet.json", attempt, official);

            }
        }));
    }

    // Returns the server list for the given tab position
    public final ArrayList<ServerInfo> getServersByType(int type)
    {
        // Mapping: 0 favorites, 1 official, 2 hosted; any other value gets a new empty list each
        // time, so changes made to it are not kept.
        switch (type) {
            case 0:
                return getFavoriteServers();
            case 1:
                return getOfficialServers();
            case 2:
                return getHostedServers();
            default:
                return new ArrayList<>();
        }
    }

    /**
     * These getters return the live lists, not copies; a caller that adds or removes items changes
     * what every server page shows.
     */
    public final ArrayList<ServerInfo> getFavoriteServers() {
        return favoriteServers;
    }

    public final ArrayList<ServerInfo> getHostedServers() {
        return hostedServers;
    }

    public final ArrayList<ServerInfo> getOfficialServers() {
        return officialServers;
    }
    
    /**
     * Copies the bundled samp asset to samp_client.apk in FileUtils.cacheDir and opens it with
     * ACTION_VIEW for the package installer, waiting for a result under request code 228, which
     * onActivityResult answers by trying launchGame.
     */
    public void installClient()
    {
        File launcherGameFile = new File(FileUtils.cacheDir, "samp_client.apk");

        FileUtils.copyAsset(getApplicationContext().getAssets(), "samp", launcherGameFile.toString());

        {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_VIEW);
                Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "ru.caldebex.launcher.contentprovider", launcherGameFile);
                intent.setData(fileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(Uri.parse("file://" + launcherGameFile.toString()), "application/vnd.android.package-archive");
            }

            sendBroadcast(intent);
            startActivityForResult(intent, 228);
        }


    }

    // The install button of the information tab: update the game client and its data.
    public void startUpdate() {
        // The mode is passed as the enum constant's name string.
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra("mode", UpdateActivity.UpdateMode.GameUpdate.name());
        startActivity(intent);
    }

    /**
     * Refreshes the first server page, then writes each favorite, serialized with
     * ServerInfo.serialize, as the string set servers in the myAppPreference preferences. The
     * LinkedHashSet collapses favorites that serialize to the same string into one value.
     */
    public final void saveServers() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof ServersFragment) {

                // A ServersFragment that is not added has no pages to refresh
                if (!fragment.isAdded()) continue;

                for (Fragment pagerFragment : ((ServersFragment) fragment).getChildFragmentManager().getFragments()) {
                    if (pagerFragment instanceof ServerPageFragment) {
                        ServerPageFragment serverPageFragment = (ServerPageFragment)pagerFragment;
                        if (serverPageFragment.getInitialPagePosition() == 0) {
                            View listLayout = pagerFragment.requireView();
                            RecyclerView list = (RecyclerView) listLayout.findViewById(R.id.list);

                            Objects.requireNonNull(list.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        // saving to Preferences
        Set<String> ipset = new LinkedHashSet<>();

        for (ServerInfo server : favoriteServers) {
            String serverInfoString = server.serialize();
            ipset.add(serverInfoString);
        }

        // Mode 0 is MODE_PRIVATE; apply below writes to disk asynchronously, so this method
        // returns before the data is stored.
        SharedPreferences sp = getSharedPreferences("myAppPreference", 0);

        SharedPreferences.Editor editor1 = sp.edit();
        editor1.remove("servers");
        editor1.putStringSet("servers", ipset);
        editor1.apply();
    }

    /**
     * Starts the game client's activity by explicit component and returns true; if it cannot be
     * started, startActivity throws, nothing is closed and false is returned.
     */
    public boolean launchGame()
    {
        try {
            Intent openGame = new Intent("ru.caldebex.game");
            // The package comes before the slash and the fully qualified activity class after it.
            openGame.setComponent(ComponentName.unflattenFromString("ru.caldebex.game/ru.caldebex.launcher.MainActivity"));
            startActivity(openGame);
            // Closes this activity and those below it in the task that share its affinity, so
            // leaving the game does not return to the launcher.
            finishAffinity();
            return true;
        } catch (Exception ex){
            return false;
        }
    }


    /**
     * Polls each stored favorite over ServerQuery on a worker thread and copies the answer into
     * the matching favoriteServers entries, refreshing the first server page after each success.
     */
    class ServerQueryTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // background thread

            // Sending a request to the server; repeats while any server fails to answer
            boolean infinity = true;

            // A full pass repeats for as long as any favorite fails to answer, and the thread does
            // not stop on its own until every favorite responds or onDestroy cancels it. The store is
            // read again on each pass, so favorites added in the meantime get queried too.
            while (infinity && !isCancelled()) {
                // Reset at the start of each pass; any unreachable server or incomplete answer
                // sets it again, so the pass repeats.
                infinity = false;
                ArrayList<ServerAddress> data = FavoritesStore.getAll();

                // Example: with three favorites of which one is down, a pass updates two and sets
                // infinity, and the next pass queries all three again, including the two that
                // answered.
                for(ServerAddress addr: data) {
                    //producing request to select server
                    if(addr.host.length() < 3) continue;
                    DebugLog logger = new DebugLog();
                    logger.info("Query Server: " + addr.host + ":" + addr.port);

                    boolean initSuccess;

                    boolean password;
                    int playersOnline;
                    int maxPlayers;
                    String hostname;

                    // Client initialization
                    ServerQuery query = new ServerQuery(addr.host, addr.port);
                    try {
                        // A false result counts as a failure: the address gets no update and is
                        // tried again on the next pass.
                        initSuccess = query.isReachable();

                        if (initSuccess) {
                            query.sendQuery();
                            // Fields are read by position: password flag, online count, max
                            // players, hostname; a short array or a non-number throws and is
                            // treated like no answer.
                            String[] data2 = query.readResponse();

                            // Any non-zero flag means the server needs a password.
                            password = (Integer.parseInt(data2[0]) != 0);
                            playersOnline = Integer.parseInt(data2[1]);
                            maxPlayers = Integer.parseInt(data2[2]);
                            hostname = data2[3];

                            // A null hostname or a maximum of zero players is taken as an
                            // incomplete answer and retried.
                            if((hostname == null) || (maxPlayers == 0)){
                                infinity = true;
                                continue;
                            }
                        } else {
                            infinity = true;
                            continue;
                        }
                    }
                    // Если не удалось получить данные
                    catch (Exception ex) {
                        infinity = true;
                        continue;
                    }
                    // The query is closed on every path, the continue branches above included.
                    finally {
                        query.close();
                    }

                    // Обновление данных сервера (придется найти нужную запись из Favorites)
                    for(ServerInfo server: getFavoriteServers())
                    {
                        // Every favorite with this address and port is updated, so duplicate
                        // entries for one server all receive the data.
                        if(server.getAddress().equals(addr.host) && (server.getPort() == addr.port))
                        {
                            server.setName(hostname);
                            server.setPlayers(playersOnline);
                            server.setMaxPlayers((maxPlayers));
                            server.setHasPassword(password );
                        }
                    }

                    // The fragment walk runs on this worker thread and only notifyDataSetChanged
                    // is posted to the UI thread; any exception from the walk is swallowed so
                    // polling goes on.
                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        for (Fragment fragment : fragmentManager.getFragments()) {
                            if (fragment instanceof ServersFragment) {

                                // A ServersFragment that is not added has no pages to refresh
                                if (!fragment.isAdded()) continue;

                                for (Fragment pagerFragment : fragment.getChildFragmentManager().getFragments()) {
                                    if (pagerFragment instanceof ServerPageFragment) {
                                        ServerPageFragment serverPageFragment = (ServerPageFragment)pagerFragment;
                                        if (serverPageFragment.getInitialPagePosition() == 0) {
                                            View listLayout = pagerFragment.requireView();
                                            RecyclerView list = listLayout.findViewById(R.id.list);
                                            RecyclerView.Adapter adapter = list.getAdapter();
                                            list.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception ex){
                        // UI refresh errors are ignored
                    }

                    // Half-second pause after each server that answered; failures reach continue
                    // first and skip it, so a pass where every server fails is followed at once by
                    // the next.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // If the interrupt from cancel(true) lands here, it is only printed: the
                        // for loop goes on with the remaining addresses and isCancelled ends the
                        // work only when the pass is over.
                        e.printStackTrace();
                    }

                }
            }

            // The result is unused; onPostExecute does nothing beyond the base call.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // executed in UI thread, can access GUI

            super.onPostExecute(result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption wakes a sleeping query task; its loop checks isCancelled
        // before each new pass.
        if (queryTask != null) queryTask.cancel(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog logger = new DebugLog();
        logger.info("onActivityResult -> code quest: "+requestCode+", resultCode: "+resultCode);

        // 228 is the request code installClient starts the installer with; whatever the result
        // code, a launch is attempted, and it succeeds only if the client is now installed.
        if(requestCode == 228)
        {
            launchGame();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before launchGame because installClient writes its APK here; the parent of the
        // external files directory is the app's own folder, e.g. Android/data/<package> rather
        // than its files subfolder.
        FileUtils.cacheDir = this.getExternalFilesDir(null).getParentFile();
        // Hand over to the installed game client if it can be started
        if(launchGame()) return;

        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_main);

        // get cloud messaging token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            // Only logs the messaging token or the failure; the token is not stored or sent
            // anywhere here.
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("launcher_dev", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                // Log the token
                String msg = "Token: " + token;
                Log.d("launcher_dev", msg);
            }
        });

        ViewPagerWithoutSwipe viewPager = findViewById(R.id.main_pager_for_fragment);

        viewPager.setOnTouchListener(null);
        // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT: only the visible page is resumed,
        // the others stay at STARTED.
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), 1));

        // Находит tabLayout, который был ранее добавлен в Мейн activity_main
        TabLayout tabLayout = findViewById(R.id.main_tabs);

        // Связывание данных (data binding) на основе предоставленного PagerAdapterAdapter
        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets a custom view with icon and label chosen by index: 0 information, 1
        // servers, anything else settings. All start in the disabled color, and tab 0 is then
        // tinted with the accent color to match the page shown first.
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
            View v = LayoutInflater.from(this).inflate(R.layout.tab_item_layout, tabLayout, false);
            ImageView icon = v.findViewById(R.id.tabIcon);
            icon.setImageResource(i == 0 ? R.drawable.ic_info :
                    (i == 1 ? R.drawable.ic_list : R.drawable.ic_settings));
            icon.setColorFilter(ContextCompat.getColor(this, R.color.colorTextDisabled), PorterDuff.Mode.SRC_IN);
            android.widget.TextView tabText = v.findViewById(R.id.tabText);
            tabText.setText(i == 0 ? R.string.information :
                    (i == 1 ? R.string.servers : R.string.settings));
            tabText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled));

            if(i == 0) {
                int color = ContextCompat.getColor(this, R.color.colorAccent);
                ((ImageView) v.findViewById(R.id.tabIcon)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                ((TextView) v.findViewById(R.id.tabText)).setTextColor(color);
            }

            // getTabAt returns null only for an index out of range, which the loop bound rules
            // out.
            Objects.requireNonNull(tabLayout.getTabAt(i)).setCustomView(v);
        }

        // setupWithViewPager registered its own selection listener; it is removed here and
        // replaced by a subclass of the same listener, so a tab click still moves the pager and
        // also recolors the custom views.
        tabLayout.clearOnTabSelectedListeners();

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);

                int color = ContextCompat.getColor(MainActivity.this, R.color.colorTextDisabled);
                ((ImageView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabIcon))
                        .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                ((TextView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabText)).setTextColor(color);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The base call moves the pager to the tab's position; the lines below only
                // recolor the tab's custom view.
                super.onTabSelected(tab);

                int color = ContextCompat.getColor(MainActivity.this, R.color.colorAccent);
                ((ImageView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabIcon))
                        .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                ((TextView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabText)).setTextColor(color);
            }
        });

        // Posted so it runs after onCreate returns and the tabs are attached; it makes tab 0 the
        // selected one and only then starts loading the server lists.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                Objects.requireNonNull(((TabLayout) findViewById(R.id.main_tabs)).getTabAt(0)).select();
                loadServers();
            }
        });

        rootLayout = findViewById(R.id.rlRoot);

        // Added last; the renderer removes it again from its surface callback after recording GPU
        // data into FileUtils.
        glView = new GLSurfaceView(this);
        glView.setRenderer(glRenderer);
        rootLayout.addView(glView);
    }

    /**
     * Builds the three main pages: position 0 information, 1 servers, 2 settings, used alike for
     * titles and fragments; other positions fall back to the unknown title and an information
     * page.
     */
    public final class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        // Функция расчета общего кол-ва вкладок
        @Override
        public int getCount() {
            // Must match the number of tabs that onCreate decorates, since that loop runs over
            // getTabCount.
            return 3;  // information, servers, settings
        }

        // Функция, которая устанавливает имя для вкладки
        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0)
                return getResources().getString(R.string.information);
            else if(position == 1)
                return getResources().getString(R.string.servers);
            else if(position == 2)
                return getResources().getString(R.string.settings);
            else
                return getResources().getString(R.string.unknown);
        }

        // Создание фрагмента внутри вкладки через заводской класс
        @Override
        public Fragment getItem(int position) {
            if(position == 0)
                return InformationFragment.InformationFragmentFactory.newInstance();
            else if(position == 1)
                return ServersFragment.Factory.create();
            else if(position == 2)
                return SettingsFragment.Factory.create();
            else
                return InformationFragment.InformationFragmentFactory.newInstance();
        }

        /**
         * Without the base call the page fragment is neither detached nor removed, so each page
         * keeps its view and state when it leaves the screen.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
           // pages are never destroyed
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to each fragment in the activity's own fragment manager; fragments
        // nested in child managers, such as the server pages, are not visited here.
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (Fragment fragment : fragmentManager.getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}

package ru.caldebex.launcher.util;

import java.util.ArrayList;

/**
 * Класс-обёртка для списка любых типов.
 * @param <T> Тип содержимого списка.
 */
public class ListHolder<T> {
    /**
     * Список может быть null, пока его не присвоили.
     */
    public ArrayList<T> items;
}

/*
 * Maps an activity to its position in a string array of class names, and a position to that
 * section's title string. The array is read afresh on every call, and the index the first method
 * finds is the one the second takes.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;

/**
 * Looks up a screen among the sections of R.array.activity_000_classes (names relative to the
 * package) and a section's title, the string <Name>_activity_title.
 */
public class ActivityStateResolver {

    /**
     * The index of context's class in the section array, or -1 when it is not a section.
     */
    public static int resolve(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String prefix = context.getPackageName() + ".";
        for (int n = 0; n < classNames.length; n++) {
            // Entries are relative, so for package p and entry Main the class name must be exactly
            // p.Main; a subclass does not match.
            if (context.getClass().getName().equals(prefix + classNames[n])) {
                return n;
            }
        }
        return -1;
    }

    /**
     * The title of the section at index, or "" for an index outside the array (such as -1).
     */
    public static String resolve(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        return context.getString(context.getResources().getIdentifier(
                classNames[index] + "_activity_title", "string", context.getPackageName()));
    }
}

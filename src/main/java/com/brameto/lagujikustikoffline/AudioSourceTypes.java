/*
 * Maps an integer source type to a display name: getDefault reads this app's own type from an
 * integer resource, and getName uses a type as an index into a string array.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;

/**
 * Source types of audio screens: a type is an index into the audio_source_type_names array,
 * whose entries name the source in the default "listening to" share text.
 */
public final class AudioSourceTypes {

    private AudioSourceTypes() {
    }

    /**
     * @return The source type of this app's audio screen
     */
    public static int getDefault(Context context) {
        return context.getResources().getInteger(R.integer.audio_source_type_default);
    }

    /**
     * @return The display name of the type, or an empty string for a type with no name
     */
    public static String getName(Context context, int type) {
        String[] names = context.getResources().getStringArray(R.array.audio_source_type_names);

        // The check covers negative types and types past the end, so type 3 with a two-entry array
        // gives the empty string.
        return (type >= 0 && type < names.length) ? names[type] : "";
    }
}

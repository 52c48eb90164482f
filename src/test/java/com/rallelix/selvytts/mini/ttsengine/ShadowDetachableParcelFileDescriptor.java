package com.rallelix.selvytts.mini.ttsengine;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets TextToSpeechService hand a file descriptor on with detachFd/adoptFd, as Android does; the
 * host's own shadow lacks both. The number handed out stands for the same open file.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new HashMap<>();
    private static int sNextFd = 1000;

    @RealObject private ParcelFileDescriptor realObject;

    @Implementation
    protected int detachFd() {
        synchronized (DETACHED) {
            DETACHED.put(sNextFd, realObject);
            return sNextFd++;
        }
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        synchronized (DETACHED) {
            return DETACHED.remove(fd);
        }
    }
}

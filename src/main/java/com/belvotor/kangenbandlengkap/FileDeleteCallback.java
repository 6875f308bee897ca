package com.belvotor.kangenbandlengkap;

/** Callback for deleting a merged cache file; the result is ignored. */
final class FileDeleteCallback implements FileDeleteTask.DeleteResultCallback {

    final AudioCacheService service;

    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * Does nothing on either outcome; maps and preferences were already updated before deletion.
     */
    @Override
    public final void onDeleteFinished(boolean deleted) {
    }
}

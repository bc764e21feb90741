package com.valtania.gendaphool.badshah;

/**
 * Deletion callback used by mergeAndDelete; the result is not acted on.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
  final AudioCacheService service;
  final String absolutePath;

  AudioCacheService$2(AudioCacheService service, String absolutePath) {
    this.service = service;
    this.absolutePath = absolutePath;
  }

  @Override
  public final void onDeleted(boolean deleted) {}
}

/*
 * A delete callback for a merged cache file, kept with its service and path; it ignores the delete
 * result.
 */
package com.valtania.gendaphool.badshah;

final class MergedFileDeleteCallback implements FileDeleteTask.DeleteCallback {
  final AudioCacheService service;
  final String absolutePath;

  MergedFileDeleteCallback(AudioCacheService service, String absolutePath) {
    this.service = service;
    this.absolutePath = absolutePath;
  }

  @Override
  public final void onDeleted(boolean deleted) {}
}

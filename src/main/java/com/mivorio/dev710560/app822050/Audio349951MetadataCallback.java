/*
 * Forwards a metadata result for one item to the owner's handleMetadataResult. For error codes -3
 * or -1 it stores the error string in the owner's lastBadHtml. Other errors are dropped.
 */
package com.mivorio.dev710560.app822050;

final class Audio349951MetadataCallback implements MetadataFetcher.ItemCallback
{
  final Audio349951 owner;
  final AudioItem item;
  
  Audio349951MetadataCallback (Audio349951 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult (ResultItem result)
  {
    owner.handleMetadataResult (item, result);
  }

  @Override
  public final void onError (String s, int nErrorCode)
  {
    if (nErrorCode == -3 || nErrorCode == -1)
      owner.lastBadHtml = s;
  }
}

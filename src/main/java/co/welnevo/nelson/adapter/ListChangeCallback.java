/*
 * Position-based notifications of list changes, both single-item and ranged, plus a clear call.
 */
package co.welnevo.nelson.adapter;

public interface ListChangeCallback
{
  void clear();

  void onRemoved(int position);

  void onInserted(int position);

  void onRangeRemoved(int position, int count);

  void onChanged(int position);

  void onRangeInserted(int position, int count);

  void onRangeChanged(int position, int count);
}

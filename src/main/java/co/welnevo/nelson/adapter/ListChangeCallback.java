package co.welnevo.nelson.adapter;

/**
 * Receives per-position list change notifications. Range calls carry a start position and a count.
 */
public interface ListChangeCallback
{
  void clear();

  void onChanged(int position);

  void onInserted(int position);

  void onRangeInserted(int position, int count);

  void onRemoved(int position);

  void onRangeRemoved(int position, int count);

  void onMoved(int fromPosition, int toPosition);
}

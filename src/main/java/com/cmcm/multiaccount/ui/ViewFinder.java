/*
 * Returns a child view by id, caching each lookup in a SparseArray kept as the given view's tag,
 * so repeat calls skip findViewById.
 */
package com.cmcm.multiaccount.ui;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder
{
  @SuppressWarnings("unchecked")
public static <T extends View> T findCachedView(View paramView, int paramInt)
  {
    SparseArray<View> localSparseArray = (SparseArray<View>) paramView.getTag();
    if (localSparseArray == null)
    {
      localSparseArray = new SparseArray<View>();
      paramView.setTag(localSparseArray);
    }
    View localView = localSparseArray.get(paramInt);
    // A miss is stored as null, so the search runs again on the next call.
    if (localView == null)
    {
      localView = paramView.findViewById(paramInt);
      localSparseArray.put(paramInt, localView);
    }
    return (T)localView;
  }
}

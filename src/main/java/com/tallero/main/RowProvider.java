/*
 * Declares the per-position data a list row needs: count, item, id, title, subtitle, detail,
 * footer, two icon indices and text color.
 */
package com.tallero.main;

public interface RowProvider {
   int getCount();

   String getDetail(int position);

   String getFooter(int position);

   int getIconIndex(int position);

   Object getItem(int position);

   int getItemId(int position);

   int getSecondIconIndex(int position);

   String getSubtitle(int position);

   int getTextColor(int position);

   String getTitle(int position);
}

/*
 * Presents the entries of a ResponseHistory as list rows, mapping each position to
 * historyAt(position). An entry's describe(key) gives the detail and withSuffix("") the title.
 * Enabled entries get icon 1 and others icon 0. The text color stays the layout's.
 */
package com.tallero.main;

import app.track.ResponseHistory;

public class ListRowProvider implements RowProvider {
   private final ResponseHistory source;
   private final String key;

   public ListRowProvider(ResponseHistory source, String key) {
      this.source = source;
      this.key = key;
   }

   @Override
   public int getCount() {
      return this.source.getHistorySize();
   }

   @Override
   public String getDetail(int position) {
      return this.source.historyAt(position).describe(this.key);
   }

   @Override
   public String getFooter(int position) {
      return null;
   }

   @Override
   public int getIconIndex(int position) {
      int iconIndex;
      if(this.source.historyAt(position).enabled) {
         iconIndex = 1;
      } else {
         iconIndex = 0;
      }

      return iconIndex;
   }

   @Override
   public Object getItem(int position) {
      return this.source.historyAt(position);
   }

   @Override
   public int getItemId(int position) {
      // Every row reports id 0, so ids cannot tell rows apart.
      return 0;
   }

   @Override
   public int getSecondIconIndex(int position) {
      return 0;
   }

   @Override
   public String getSubtitle(int position) {
      return "";
   }

   @Override
   public int getTextColor(int position) {
      return -1;
   }

   @Override
   public String getTitle(int position) {
      return this.source.historyAt(position).withSuffix("");
   }
}

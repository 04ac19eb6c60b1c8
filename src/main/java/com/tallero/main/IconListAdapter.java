/*
 * Adapts a RowProvider to an Android list. The provider supplies count, items, ids, titles,
 * details, icon indices and text colors, and getView binds them into rows inflated from the given
 * layout. Icon bitmaps are decoded once in the constructor and picked by index. Views are reused
 * through a ViewHolder kept in each view's tag. setRowProvider swaps the data source without
 * calling notifyDataSetChanged.
 */
package com.tallero.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class IconListAdapter extends BaseAdapter {
   /**
    * Scratch value reused by getView, first for the primary and then for the secondary icon index;
    * it keeps the last one read.
    */
   int iconIndex;
   private LayoutInflater inflater;
   private final int layoutRes;
   private final Bitmap[] primaryIcons;
   private final Bitmap[] secondaryIcons;
   private final int extraValue;
   private final int extraIndex;
   private RowProvider rowProvider;
   /**
    * Read only when a new row view is inflated, so a change affects new views and not recycled
    * ones.
    */
   boolean showSecondLine = true;

   public IconListAdapter(Context context, int layoutRes, int[] iconIds, int extraValue, RowProvider rowProvider) {
      this.inflater = LayoutInflater.from(context);
      this.layoutRes = layoutRes;
      this.primaryIcons = this.loadBitmaps(context, iconIds);
      // No secondary icons are set by this constructor, so getView never looks up icon2 or sets a
      // second icon.
      this.secondaryIcons = null;
      this.extraValue = extraValue;
      this.extraIndex = 0;
      this.rowProvider = rowProvider;
   }

   /**
    * Decodes the ids in order, so bitmap i belongs to iconIds[i]; an id that cannot be decoded
    * leaves a null entry.
    */
   private Bitmap[] loadBitmaps(Context context, int[] iconIds) {
      Bitmap[] bitmaps = new Bitmap[iconIds.length];

      for(int index = 0; index < iconIds.length; ++index) {
         bitmaps[index] = BitmapFactory.decodeResource(context.getResources(), iconIds[index]);
      }

      return bitmaps;
   }

   public void setRowProvider(RowProvider rowProvider) {
      this.rowProvider = rowProvider;
   }

   @Override
   public int getCount() {
      return this.rowProvider.getCount();
   }

   @Override
   public Object getItem(int position) {
      return this.rowProvider.getItem(position);
   }

   @Override
   public long getItemId(int position) {
      return this.rowProvider.getItemId(position);
   }

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      IconListAdapter.ViewHolder holder;
      if(view == null) {
         // With a null parent, the inflated root gets no layout params from the list.
         view = this.inflater.inflate(this.layoutRes, null);
         holder = new IconListAdapter.ViewHolder();
         if(this.primaryIcons != null) {
            holder.iconView = (ImageView)view.findViewById(R.id.icon);
         }

         if(this.secondaryIcons != null) {
            holder.secondIconView = (ImageView)view.findViewById(R.id.icon2);
         }

         holder.titleView = (TextView)view.findViewById(R.id.toptext);
         // When showSecondLine is false the holder has no subtitle view, so getDetail is not
         // called for that view.
         if(this.showSecondLine) {
            holder.subtitleView = (TextView)view.findViewById(R.id.bottomtext);
         } else {
            holder.subtitleView = null;
         }

         view.setTag(holder);
      } else {
         holder = (IconListAdapter.ViewHolder)view.getTag();
      }

      // Only indices from 0 to length - 1 set an image; any other value leaves whatever bitmap the
      // recycled view last showed.
      this.iconIndex = this.rowProvider.getIconIndex(position);
      if(this.primaryIcons != null) {
         int primaryIndex = this.iconIndex;
         if(primaryIndex >= 0) {
            Bitmap[] icons = this.primaryIcons;
            if(primaryIndex < icons.length) {
               holder.iconView.setImageBitmap(icons[primaryIndex]);
            }
         }
      }

      this.iconIndex = this.rowProvider.getSecondIconIndex(position);
      if(this.secondaryIcons != null) {
         int secondaryIndex = this.iconIndex;
         if(secondaryIndex >= 0) {
            Bitmap[] icons = this.secondaryIcons;
            if(secondaryIndex < icons.length) {
               holder.secondIconView.setImageBitmap(icons[secondaryIndex]);
            }
         }
      }

      // The title comes from getTitle and the second line from getDetail; getSubtitle and
      // getFooter are not used here.
      holder.titleView.setText(this.rowProvider.getTitle(position));
      if(holder.subtitleView != null) {
         holder.subtitleView.setText(this.rowProvider.getDetail(position));
      }

      int textColor = this.rowProvider.getTextColor(position);
      // -2 selects the default highlight color, -1 keeps the layout's color
      if(textColor == -2) {
         textColor = -14989699;
      }

      // Because the color is set only when it is not -1, a recycled view keeps its previous row's
      // color when the new row returns -1.
      if(textColor != -1) {
         holder.titleView.setTextColor(textColor);
      }

      return view;
   }

   /**
    * Caches the child views found at inflation so that recycled rows skip findViewById;
    * secondIconView and subtitleView may be null.
    */
   static class ViewHolder {
      ImageView iconView;
      ImageView secondIconView;
      TextView titleView;
      TextView subtitleView;
   }
}

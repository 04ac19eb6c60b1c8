/*
 * Binds rows from a RowProvider into RecyclerView cards that have a two-faced icon, a star and
 * click targets, and forwards clicks to an ItemActionListener. bindItem pulls text, color, icon
 * and star state from the provider, then shows the icon's front or back face depending on whether
 * the position is selected. toggleSelection records the choice in two SparseBooleanArrays and in
 * the static selectedPosition. The next bind of that row reads selectedPosition, plays one flip
 * animation and clears it. getSelectedFooters and getSelectedCount read the selection back.
 */
package com.tallero.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.animation.CardFlip;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter {
    private final int layoutResId;
    private final Bitmap[] bitmaps;
    private Context context;
    /**
     * Static, so every instance of this adapter shares it; -1 means no flip is pending.
     */
    private static int selectedPosition = -1;
    private RowProvider dataSource;
    ItemActionListener listener;
    /**
     * Positions currently selected. This array decides which face of the icon shows and feeds
     * getSelectedCount and getSelectedFooters.
     */
    private SparseBooleanArray selectedItems;
    private boolean selectionMode = false;
    /**
     * Positions marked while selecting. endSelectionMode clears it, but startSelectionMode does
     * not, so marks can outlive a cleared selection.
     */
    private SparseBooleanArray checkedItems;

    /**
     * The second bitmap array is not stored; only bitmaps supplies the icon images.
     */
    public ItemListAdapter(Context context, int layoutResId, Bitmap[] bitmaps, Bitmap[] array, RowProvider rowProvider, ItemActionListener listener) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.bitmaps = bitmaps;
        this.dataSource = rowProvider;
        this.listener = listener;
        this.selectedItems = new SparseBooleanArray();
        this.checkedItems = new SparseBooleanArray();
    }

    /**
     * Undoes any Y rotation left by an earlier flip, so the face being shown is not drawn
     * half-turned.
     */
    private void resetRotation(View view) {
        if (view.getRotationY() != 0.0f) {
            view.setRotationY(0.0f);
        }
    }

    private void bindStar(final ItemViewHolder itemVH, boolean selected) {
        if (selected) {
            itemVH.starView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
            itemVH.starView.setColorFilter(ContextCompat.getColor(context, R.color.star_tint_selected));
        }
        else {
            itemVH.starView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_border_black_24dp));
            itemVH.starView.setColorFilter(ContextCompat.getColor(context, R.color.star_tint_normal));
        }
    }

    /**
     * Listeners are created again on every bind, so they always carry the position this holder now
     * shows.
     */
    private void bindClickListeners(final ItemViewHolder itemVH, final int position) {
        itemVH.iconContainer.setOnClickListener(new ItemIconClickListener(this, position));
        itemVH.starView.setOnClickListener(new ItemStarClickListener(this, position));
        itemVH.messageContainer.setOnClickListener(new ItemMessageClickListener(this, position));
        itemVH.messageContainer.setOnLongClickListener(new ItemMessageLongClickListener(this, position));
    }

    private void bindFlip(final ItemViewHolder itemVH, final int position) {
        // Selected rows show the back face. If this row is the one just toggled, one flip runs and
        // the pending position is reset, so a later rebind does not animate again.
        if (selectedItems.get(position, false)) {
            itemVH.frontLayout.setVisibility(View.GONE);
            resetRotation(itemVH.backLayout);
            itemVH.backLayout.setVisibility(View.VISIBLE);
            itemVH.backLayout.setAlpha(1.0f);
            if (ItemListAdapter.selectedPosition == position) {
                CardFlip.flipView(context, itemVH.backLayout, itemVH.frontLayout, true);
                resetSelectedPosition();
            }
        }
        else {
            itemVH.backLayout.setVisibility(View.GONE);
            resetRotation(itemVH.frontLayout);
            itemVH.frontLayout.setVisibility(View.VISIBLE);
            itemVH.frontLayout.setAlpha(1.0f);
            // Unselected rows flip when the row was just toggled, or while selection mode is on
            // and checkedItems still marks the position.
            if ((this.selectionMode && this.checkedItems.get(position, false)) || ItemListAdapter.selectedPosition == position) {
                CardFlip.flipView(context, itemVH.backLayout, itemVH.frontLayout, false);
                resetSelectedPosition();
            }
        }
    }

    private void bindImage(final ItemViewHolder itemVH, final int index) {
        // A null array or an out-of-range index leaves the image view as it was.
        if (this.bitmaps != null && index >= 0 && index < this.bitmaps.length) {
            itemVH.profileView.setImageBitmap(this.bitmaps[index]);
        }
    }

    private void bindTextColor(ItemViewHolder itemVH, int textColor) {
        // Opaque white is the int -1, so providers that return 0xffffffff leave the title color
        // unchanged.
        if (textColor != -1) {
            itemVH.titleView.setTextColor(textColor);
        }
    }

    private void resetSelectedPosition() {
        ItemListAdapter.selectedPosition = -1;
    }

    @Override
    public int getItemCount() {
        return this.dataSource.getCount();
    }

    @Override
    public long getItemId(final int i) {
        return this.dataSource.getItemId(i);
    }

    /**
     * Nothing is redrawn until the caller triggers a RecyclerView notify method.
     */
    public void setDataSource(final RowProvider dataSource) {
        this.dataSource = dataSource;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        holder.titleView.setText(this.dataSource.getTitle(position));
        holder.detailView.setText(this.dataSource.getDetail(position));
        holder.subtitleView.setText(this.dataSource.getSubtitle(position));
        holder.itemView.setActivated(selectedItems.get(position, false));
        bindTextColor(holder, this.dataSource.getTextColor(position));
        bindFlip(holder, position);
        bindImage(holder, this.dataSource.getIconIndex(position));
        // getSecondIconIndex must return exactly 1 for the filled star.
        bindStar(holder, this.dataSource.getSecondIconIndex(position) == 1);
        bindClickListeners(holder, position);
        return;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself.
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutResId, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder creates only ItemViewHolder.
        this.bindItem((ItemViewHolder) holder, i);
    }

    public Object getItem(final int i) {
        return this.dataSource.getItem(i);
    }

    public String getFooter(final int i) {
        return this.dataSource.getFooter(i);
    }

    public void startSelectionMode() {
        // Clears the selection, keeps checkedItems, and rebinds every row so all rows show their
        // front face.
        this.selectionMode = true;
        this.selectedItems.clear();
        this.notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return this.selectedItems.size();
    }

    public void toggleSelection(final int selectedPosition) {
        // Example: toggleSelection(3) on an unselected row puts 3 in both arrays and sets the
        // pending position to 3. The rebind then takes the back-face branch, flips once, and
        // resets the pending position to -1. Toggling 3 again removes it from both arrays, and the
        // rebind flips back to the front.
        ItemListAdapter.selectedPosition = selectedPosition;
        if (this.selectedItems.get(selectedPosition, false)) {
            this.selectedItems.delete(selectedPosition);
            this.checkedItems.delete(selectedPosition);
        }
        else {
            this.selectedItems.put(selectedPosition, true);
            this.checkedItems.put(selectedPosition, true);
        }
        // Only this row is rebound, and that rebind is where bindFlip reads selectedPosition.
        this.notifyItemChanged(selectedPosition);
    }

    public List<String> getSelectedFooters() {
        final List<String> list = new ArrayList<String>(this.selectedItems.size());
        // keyAt walks positions in ascending order, so the footers follow position order:
        // selecting 5 and then 2 yields the footer of 2 first.
        for (int i = 0; i < this.selectedItems.size(); ++i) {
            list.add(this.dataSource.getFooter(this.selectedItems.keyAt(i)));
        }
        return list;
    }

    public void endSelectionMode() {
        // selectedItems is left as is and no row is rebound, so the back faces stay until the next
        // bind.
        this.selectionMode = false;
        this.checkedItems.clear();
    }

    /**
     * Most callbacks receive the position captured at bind time; the holder's own long click
     * passes getAdapterPosition instead.
     */
    public interface ItemActionListener {
        void onStarClick(final int position);
        void onMessageClick(final int position);
        void onMessageLongClick(final int position);
        void onIconClick(final int position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        public RelativeLayout backLayout;
        public ImageView profileView;
        public RelativeLayout frontLayout;
        public RelativeLayout iconContainer;
        public ImageView starView;
        public LinearLayout messageContainer;
        public TextView titleView;
        public TextView detailView;
        public TextView subtitleView;

        public ItemViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.toptext);
            detailView = (TextView) view.findViewById(R.id.bottomtext);
            subtitleView = (TextView) view.findViewById(R.id.toprighttext);
            backLayout = (RelativeLayout) view.findViewById(R.id.icon_back);
            frontLayout = (RelativeLayout) view.findViewById(R.id.icon_front);
            starView = (ImageView) view.findViewById(R.id.icon_star);
            profileView = (ImageView) view.findViewById(R.id.icon_profile);
            messageContainer = (LinearLayout) view.findViewById(R.id.message_container);
            iconContainer = (RelativeLayout) view.findViewById(R.id.icon_container);
            // Covers a long press on the whole row; the message container gets its own long-click
            // listener in bindClickListeners.
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(final View view) {
            // getAdapterPosition can be -1 (NO_POSITION) while the list is updating, and that
            // value is passed on as is.
            ItemListAdapter.this.listener.onMessageLongClick(this.getAdapterPosition());
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}

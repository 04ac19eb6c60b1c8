/*
 * Shows landmarks in a RecyclerView, each row with a title, a subtitle and an icon, where taps
 * toggle selection. Items and selected positions live in a SelectionTracker kept in a ViewModel
 * from the given provider, so an adapter built again with the same provider reuses them instead of
 * reading the source. A click goes from the view holder to onItemClicked, which toggles the
 * tracker, flips the row's icon and reports to the listener. Item ids equal positions, which lets
 * clearSelection find visible rows by position.
 */
package com.tallero.adapters;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.animation.CardFlip;

import com.tallero.main.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LandmarksListAdapter extends RecyclerView.Adapter<LandmarksListAdapter.LandmarkViewHolder> {

  /**
   * Set in onAttachedToRecyclerView; clearSelection uses it without a check, so the adapter must
   * be attached first.
   */
  private RecyclerView recyclerView;
  /**
   * Held weakly so the adapter does not keep the listener alive; once it is collected, toggles are
   * no longer reported.
   */
  private final WeakReference<OnItemToggleListener> listenerRef;
  private SelectionTracker<Landmark> selection;

  public LandmarksListAdapter(ViewModelProvider activity, LandmarkSource source, OnItemToggleListener listener) {
    
    // RecyclerView.findViewHolderForItemId returns null unless ids are stable, so clearSelection
    // depends on this.
    setHasStableIds(true);

    // On the first call the ViewModel is new and its selection is null, so the else branch fills
    // it.
    AdapterData adapterData = activity.get("klsgoih bm", AdapterData.class);
    
    if(adapterData.selection != null) {
      this.selection = adapterData.selection; 
    } else {
      // The source is read only here, so when a stored tracker exists the passed source is
      // ignored.
      this.selection = new SelectionTracker<>(source.getLandmarks());
      adapterData.selection = selection;
    }
    
    listenerRef = new WeakReference<>(listener);
  }
  
  // ** Adapter life cycle **

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    this.recyclerView = recyclerView;
  }

  @SuppressLint("RecyclerView")
  @Override
  public void onBindViewHolder(LandmarkViewHolder viewHolder, int position) {
    viewHolder.bind(selection.get(position), position, selection.isSelected(position));
  }

  @Override
  public LandmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    
    Context context = parent.getContext();
    View view = LayoutInflater.from(context).inflate(R.layout.listitem_landmarklist, parent, false);
    LandmarkViewHolder holder = new LandmarkViewHolder(view);
    
    // The tag lets onItemClicked get back to the holder from itemView.
    view.setTag(holder);
    return holder;
  }

  @Override
  public int getItemCount() {
    return selection.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
  
  public static class AdapterData extends ViewModel {
    @Override
    protected void onCleared() {
      // Drops the tracker when the ViewModel's owner is gone for good.
      this.selection = null;
      super.onCleared();
    }
    
    SelectionTracker<Landmark> selection;
  }

  // ** Adapter actions **
  
  private void onItemClicked(View view, int location) {
    LandmarkViewHolder viewHolder = (LandmarkViewHolder)view.getTag();
    // The position saved at the last bind, not one looked up now.
    int position = viewHolder.position;
    boolean selected = selection.toggle(position);
    // Updates only this row with a flip animation instead of rebinding it.
    viewHolder.setSelected(selected);
    
    OnItemToggleListener listener = listenerRef.get();
    if(listener != null) {
      listener.onToggled(position, location, selected);
    }
  }

  public void reload(LandmarkSource source) {
    // Only this adapter gets the new tracker; the ViewModel keeps the earlier one.
    this.selection = new SelectionTracker<>(source.getLandmarks());
    this.selection.clear();
    notifyDataSetChanged();
  }
  
  public void setLandmark(int position, Landmark landmark) {
    // Ignored for an out-of-range position; otherwise the row is rebound with the new item.
    this.selection.set(landmark, position);
    notifyItemChanged(position);
  }
  
  public void clearSelection() {
    List<Integer> keys = selection.getSelectedKeys();
    // Only visible rows have a holder to reset; rows off screen read the cleared tracker when
    // bound again.
    for(int key : keys) {
      LandmarkViewHolder viewHolder = (LandmarkViewHolder)recyclerView.findViewHolderForItemId(getItemId(key));
      if(viewHolder != null) {
        viewHolder.setSelected(false);
      }
    }
    selection.clear();
  }

  public int getSelectedCount() {
    return selection.selectedCount();
  }
  
  public List<String> getSelectedTitles() {
    List<Integer> keys = getSelectedPositions();
    List<String> list = new ArrayList<>(keys.size());
    for(int key : keys) {
      Landmark e = selection.get(key);
      // Uses name, not the displayed title.
      list.add(e.name);
    }
    return list;
  }
  
  public List<Integer> getSelectedPositions() {
    return selection.getSelectedKeys();
  }
  
  // ** ViewHolder **

  class LandmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    final TextView topText;
    final TextView bottomText;
    final ImageView icon;
    final View icon2;
    
    int position;
    boolean selected;

    LandmarkViewHolder(View view) {
      
      super(view);

      this.topText = (TextView)view.findViewById(R.id.toptext);
      this.bottomText = (TextView)view.findViewById(R.id.bottomtext);
      this.icon = (ImageView)view.findViewById(R.id.icon);
      this.icon2 = view.findViewById(R.id.icon2);
      
      view.setOnClickListener(this);
      view.setOnLongClickListener(this);
      icon.setOnClickListener(this);
      icon2.setOnClickListener(this);
    }

    void bind(Landmark landmark, int position, boolean selected) {

      this.position = position;
      this.selected = selected;

      topText.setText(landmark.title);
      bottomText.setText(landmark.subtitle);
      
      // getResourceName throws for an id that does not resolve, such as 0; INVISIBLE keeps the
      // icon's space in the row.
      if(hasResource(itemView.getContext().getResources(), landmark.iconRes)) {
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(landmark.iconRes);
      } else {
        icon.setVisibility(View.INVISIBLE);
      }
      
      // icon and icon2 take turns being visible; bind sets them at once, while setSelected
      // animates the change.
      icon.setAlpha(selected ? 0.0f : 1.0f);
      icon2.setAlpha(selected ? 1.0f : 0.0f);
      itemView.setSelected(this.selected);
    }

    void setSelected(boolean selected) {
      this.selected = selected;
      itemView.setSelected(this.selected);
      CardFlip.flipView(itemView.getContext(), icon2, icon, this.selected);
    }

    @Override
    public void onClick(View view) {
      // Gives location 3 for either icon and 1 for the row; a long click gives 2. itemView is
      // passed so the tag lookup works for icon clicks too.
      int location = view.getId() == R.id.icon2 || view.getId() == R.id.icon ? 3 : 1;
      onItemClicked(itemView, location);
    }

    @Override
    public boolean onLongClick(View view) {
      onItemClicked(itemView, 2);
      return true;
    }
  }
  
  /**
   * Tests that an id names a resource by asking for its name.
   */
  private static boolean hasResource(Resources res, int id) {
    try {
      res.getResourceName(id);
      return true;
    } catch(Resources.NotFoundException e) {
      return false;
    }
  }

  // ** Data structures + Callback **

  public static class Landmark {
    final String name;
    final String title;
    final String subtitle;
    final int iconRes;

    public Landmark(String name, String title, String subtitle, int iconRes) {
      this.name = name;
      this.title = title;
      this.subtitle = subtitle;
      this.iconRes = iconRes;
    }
  }
  
  public interface LandmarkSource {
    List<Landmark> getLandmarks();
  }
  
  public interface OnItemToggleListener {
    void onToggled(int index, int location, boolean selected);
  }
}

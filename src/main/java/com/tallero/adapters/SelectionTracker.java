/*
 * Keeps a list of items with the set of selected positions, stored in a SparseIntArray whose key
 * and value are both the position. Each index is checked against the current list size:
 * out-of-range reads give null or false and writes are ignored. The given list is used directly,
 * so set changes the caller's list.
 */
package com.tallero.adapters;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SelectionTracker<T> {

  private final List<T> items;
  private final SparseIntArray selectedKeys;
  
  SelectionTracker(List<T> items) {
    this.items = items;
    this.selectedKeys = new SparseIntArray(10);
  }
  
  private boolean isValidIndex(int index) {
    return index >= 0 && index < size();
  }

  private void setSelectedAt(int index, boolean selected) {
    if(!isValidIndex(index)) return;
    if(selected) {
      selectedKeys.put(index, index);
    } else {
      selectedKeys.delete(index);
    }
  }

  T get(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }
  
  void clear() {
    selectedKeys.clear();
  }
  
  void set(T item, int index) {
    if(isValidIndex(index)) {
      // Removing then adding at the same index keeps the size and all other positions unchanged.
      items.remove(index);
      items.add(index, item);
    }
  }
  
  int size() {
    return items.size();
  }

  boolean isSelected(int index) {
    // -1 works as "absent" because stored values are valid indexes, which are never negative.
    return isValidIndex(index) ? selectedKeys.get(index, -1) != -1 : false;
  }
  
  int selectedCount() {
    return selectedKeys.size();
  }
  
  boolean toggle(int index) {
    boolean selected = !isSelected(index);
    setSelectedAt(index, selected);
    return selected;
  }

  List<Integer> getSelectedKeys() {
    List<Integer> list = new ArrayList<>(selectedKeys.size());
    for(int i = 0; i < selectedKeys.size(); ++i) {
      list.add(selectedKeys.keyAt(i));
    }
    Collections.sort(list);
    return list;
  }
}

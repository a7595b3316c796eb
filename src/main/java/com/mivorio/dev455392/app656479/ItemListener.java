package com.mivorio.dev455392.app656479;

/** Observes one list item; an ItemViewHolder keeps the set of its item's observers. */
public interface ItemListener {
}

/*
 * Stores one string and, on every setText, calls update on each registered observer with itself,
 * so observers read the new value through getText.
 */
package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.free.misc.ClcObservable;
import com.zalvevio.api.free.misc.ClcObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents an observable text which notifies its observers whenever the text is set.
 */
public final class TextObservable implements ClcObservable {
  /**
   * Copy-on-write, so an observer may add or remove observers during update without breaking the
   * loop.
   */
  private final List<ClcObserver> observers = new CopyOnWriteArrayList<>();
  private final AtomicReference<String> text = new AtomicReference<>();

  @Override
  public void addObserver(ClcObserver observer) {
    observers.add(observer);
  }

  public void removeObserver(ClcObserver observer) {
    observers.remove(observer);
  }

  @Override
  public void notifyObservers() {
    for (ClcObserver observer : observers) {
      observer.update(this);
    }
  }

  public String getText() {
    return text.get();
  }

  public void setText(String text) {
    this.text.set(text);
    // Runs after the store so observers see the new text; it fires even when the value is
    // unchanged or null.
    notifyObservers();
  }
}

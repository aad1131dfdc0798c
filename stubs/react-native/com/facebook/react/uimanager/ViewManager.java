// Stand-in for React Native's ViewManager, which is not served for this build.
package com.facebook.react.uimanager;

/**
 * Empty, unlike React Native's.
 */
public abstract class ViewManager<T, C> {
}

// Stand-in for React Native's Promise, which is not served for this build.
package com.facebook.react.bridge;

public interface Promise {
    /**
     * No reject methods, unlike React Native's Promise.
     */
    void resolve(Object value);
}

package com.mivorio.dev137436.app231334;

/**
 * Marks a component that does its work in the background (the cache service). It declares no
 * methods.
 */
public interface BackgroundTask {
}

/*
 * Empty class with no members, state or behaviour.
 */
package com.telbeza.chess;

public class MyAdManager {
}

/*
 * Admin slot tool state: no tool, unlocking or locking; the holder treats null as NONE.
 */
package com.example.pocketdimension;

public enum PocketAdminSlotToolMode {
    NONE,
    UNLOCK,
    LOCK
}

/*
 * Two modes for the admin GUI; PocketAdminInventoryHolder falls back to VIEW when none is given.
 */
package com.example.pocketdimension;

public enum PocketAdminGuiMode {
    VIEW,
    DELETE
}

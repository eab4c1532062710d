/*
 * Declares an empty activity class with no fields or behavior.
 */
package com.pelvovik.activities.settings;

public class NetworkSelectionActivity {
}

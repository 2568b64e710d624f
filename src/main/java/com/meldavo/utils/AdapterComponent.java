/*
 * Empty abstract base with no members; ImageServiceAdapterComponent extends it.
 */
package com.meldavo.utils;

public abstract class AdapterComponent {
}

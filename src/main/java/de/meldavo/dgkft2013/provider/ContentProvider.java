/*
 * Subclasses ConfgeniousContentProvider unchanged, so all provider behaviour comes from the
 * inherited class.
 */
package de.meldavo.dgkft2013.provider;

import com.meldavo.provider.ConfgeniousContentProvider;

public class ContentProvider extends ConfgeniousContentProvider {
}

/*
 * Abstract model whose only contract is an integer user id.
 */
package com.briletia.dualapp.ui.model;

public abstract class AppBase {
    public abstract int getUserId();
}

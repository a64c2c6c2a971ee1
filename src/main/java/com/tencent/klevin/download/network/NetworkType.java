/*
 * Connection kinds; NetworkUtils reports them by ordinal, so this order matters.
 */
package com.tencent.klevin.download.network;

public enum NetworkType {
    NO_NETWORK, WIFI, MOBILE
}

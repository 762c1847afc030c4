package com.cleanmaster.base.crash.util.system;

/**
 * Stand-in for the crash library's product ids (the library can't be had): which edition a crash
 * record comes from.
 */
public enum ProductId {
    CN, OU
}

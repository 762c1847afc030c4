package com.cleanmaster.base.crash.util.system;

/**
 * Stand-in for the crash library's system config (the library can't be had): the product id that
 * CrashHandler writes into each crash record.
 */
public class CrashSystemConfig {
    private static ProductId productId = ProductId.OU;

    public static void setProductId(ProductId id) {
        productId = id;
    }

    public static ProductId getProductId() {
        return productId;
    }
}

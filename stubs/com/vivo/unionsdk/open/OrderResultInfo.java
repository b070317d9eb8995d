// Stand-in for the vivo union SDK's OrderResultInfo: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

/**
 * One order as the SDK reports it: the game's order number, the price in fen and vivo's trade number.
 */
public class OrderResultInfo {
    private final String cpOrderNumber;
    private final String productPrice;
    private final String transNo;

    public OrderResultInfo(String cpOrderNumber, String productPrice, String transNo) {
        this.cpOrderNumber = cpOrderNumber;
        this.productPrice = productPrice;
        this.transNo = transNo;
    }

    public String getCpOrderNumber() {
        return cpOrderNumber;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getTransNo() {
        return transNo;
    }
}

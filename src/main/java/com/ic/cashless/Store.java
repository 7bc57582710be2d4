package com.ic.cashless;

/** One credit card payment row of the list reply. */
public class Store {
    public String no_inv;
    public String jumlah;
    public String status;
    public String waktu_edit;
}

package com.w38s.g;

/**
 * The signed-in account from the "account" block of api/get. Only the name is read back, for
 * receipt headers.
 */
public class Account {
    private int id;
    private String username;
    private String name;
    private String email;
    private String phone;
    private int balance;
    private String balanceStr;

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }
}

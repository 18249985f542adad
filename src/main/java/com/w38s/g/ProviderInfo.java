package com.w38s.g;

/**
 * Title, provider name and customer id label of one product group, from the session's saved
 * products block. The label is null when the product takes no customer id.
 */
public class ProviderInfo {
    private String title;
    private String name;
    private String customerIdLabel;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }
}

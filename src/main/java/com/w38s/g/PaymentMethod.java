package com.w38s.g;

/**
 * A payment channel from the "payments" block. Disabled channels get no confirm button.
 */
public class PaymentMethod {
    private String id;
    private String name;
    private boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

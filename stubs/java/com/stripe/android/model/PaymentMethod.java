/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): the card holder's
 * billing details.
 */
package com.stripe.android.model;

public class PaymentMethod {

    public static class BillingDetails {
        final String name, email, phone;

        BillingDetails(String name, String email, String phone) {
            this.name = name;
            this.email = email;
            this.phone = phone;
        }

        public static class Builder {
            private String name, email, phone;

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public Builder setEmail(String email) {
                this.email = email;
                return this;
            }

            public Builder setPhone(String phone) {
                this.phone = phone;
                return this;
            }

            public BillingDetails build() {
                return new BillingDetails(name, email, phone);
            }
        }
    }
}

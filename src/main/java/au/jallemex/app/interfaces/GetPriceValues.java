/*
 * Callback handing a customer attributes prices response to its listener.
 */
package au.jallemex.app.interfaces;

import au.jallemex.customer.response.CustomerAttributesPricesResponse;

public interface GetPriceValues {

    void getPriceValues(CustomerAttributesPricesResponse response);
}

/*
 * Callback passing the selected ServicesProducts back to its listener.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.ServicesProducts;

public interface OnSelectProducts {

    void onSelectProducts(ServicesProducts selectedServiceProducts);
}

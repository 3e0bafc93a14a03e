package com.ixmeto.rtd.enabler.callback;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.List;

/**
 * Results of the framework's product reads.
 */
public interface IITSOFrameworkCallback {

	void onProductsRead(List<Product> products);

	void onError(Outcome.Code code);
}

/*
 * Defines an API request aimed at the publisher promos endpoint; all other request behavior comes
 * from PHAPIRequest.
 */
package com.playhaven.src.publishersdk.promos;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConstants;

public class PHPublisherPromoRequest extends PHAPIRequest {
	public PHPublisherPromoRequest(PHAPIRequestDelegate parent_) {
		super(parent_);
	}
	
	@Override
	public String baseURL() {
		// Only the path is given here; PHConstants.phFormatUrl builds the string actually
		// returned.
		return PHConstants.phFormatUrl("/v3/publisher/promos/");
	}
}

package jp.torrevia.neptune.task.response;

import jp.torrevia.neptune.plugin.billing.Purchase;

public class InAppBillingPostResponse extends NPHttpResponse{
	
	private Purchase purchase;
	private String requestParams;
	private String header;
	
	/**
	 * @return the purchase
	 */
	public Purchase getPurchase() {
		return purchase;
	}

	/**
	 * @param purchase the purchase to set
	 */
	public void setPurchase(Purchase purchase) {
		this.purchase = purchase;
	}

	/**
	 * @return the requestParams
	 */
	public String getRequestParams() {
		return requestParams;
	}

	/**
	 * @param requestParams the requestParams to set
	 */
	public void setRequestParams(String requestParams) {
		this.requestParams = requestParams;
	}

	/**
	 * @return the header
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(String header) {
		this.header = header;
	}
}

/*
 * Holds one subscription group string bound from JSON; unknown keys are ignored and an absent key
 * leaves it null.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * サブスクリプションパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription {

	private String subscriptionGroup;

	public String getSubscriptionGroup() {
		return subscriptionGroup;
	}

	public void setSubscriptionGroup(String subscriptionGroup) {
		this.subscriptionGroup = subscriptionGroup;
	}
}

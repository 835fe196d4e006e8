/*
 * Reply to creating a subscription: the new subscription's id.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateSubscriptionResponseAdto {
    public int subscriptionId;
}

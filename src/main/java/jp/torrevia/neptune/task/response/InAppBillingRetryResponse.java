/*
 * An NPHttpResponse subtype that adds no members of its own.
 */
package jp.torrevia.neptune.task.response;

public class InAppBillingRetryResponse extends NPHttpResponse{

}

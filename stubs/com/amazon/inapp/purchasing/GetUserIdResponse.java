/*
 * There is no getRequestId here, unlike the real SDK's class; the request id shows only in
 * toString.
 */
package com.amazon.inapp.purchasing;

/** Part of the stand-in for the Amazon in-app purchasing SDK (see PurchasingManager). */
public final class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() { return status; }
    public String getUserId() { return userId; }

    @Override
    public String toString() {
        return "{requestId=" + requestId + ", status=" + status + ", userId=" + userId + "}";
    }
}

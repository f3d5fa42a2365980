package selrivik.servlets.custintgrfwk;

/**
 * A request processor for logins: its query string is null when the request
 * carries no login data.
 */
public interface LoginRequestProcessorIfc extends RequestProcessorIfc {
}

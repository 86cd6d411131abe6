/* Stand-in for the host platform's API: the operation log. */
package kd.bos.log.api;

public interface ILogService {
    void addLog(String bizAppId, String formId, String opName, String opDescription);
}

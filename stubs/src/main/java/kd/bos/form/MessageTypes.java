// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.form;

public enum MessageTypes {
    Commit
}

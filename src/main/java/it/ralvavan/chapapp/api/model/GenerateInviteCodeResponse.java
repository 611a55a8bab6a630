package it.ralvavan.chapapp.api.model;

/**
 * Body of the generateInviteCodeForUser answer.
 */
public class GenerateInviteCodeResponse {
    private String code;

    public String getCode() {
        return code;
    }
}

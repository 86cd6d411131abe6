package kd.macc.cad.common.dto;

/**
 * A calculation key: the record of cad_keycol that stands for one combination of dimension
 * values, and its key text.
 */
public class Keycol {
    private final Long id;
    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}

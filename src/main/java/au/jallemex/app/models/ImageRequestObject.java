package au.jallemex.app.models;

import java.io.Serializable;

/**
 * An image picked for a start or finish job question.
 */
public class ImageRequestObject implements Serializable {
}

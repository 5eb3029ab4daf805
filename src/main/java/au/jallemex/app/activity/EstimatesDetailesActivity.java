package au.jallemex.app.activity;

/**
 * The details of an estimate.
 */
public class EstimatesDetailesActivity extends BaseActivity {
}

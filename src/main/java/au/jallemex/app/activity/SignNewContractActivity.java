package au.jallemex.app.activity;

/**
 * Signs the company's new contract, opened from the dashboard.
 */
public class SignNewContractActivity extends BaseActivity {
}

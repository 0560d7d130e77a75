package emf.support;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.impl.ReadWriteValidatorImpl;
import org.eclipse.emf.transaction.util.BasicTransactionOptionMetadata;
import org.eclipse.emf.transaction.util.BasicTransactionOptionMetadataRegistry;

/**
 * A delegate that validates the changes of a transaction, set as a transaction option.
 */
public interface TransactionValidator {

    /**
     * Key of the transaction option that holds the {@link TransactionValidator} delegate.
     */
    String validatorOptionKey = (String) DelegatingValidator.validatorDelegateOption.getOption();

    /**
     * Validates the changes of a transaction.
     *
     * @param transaction
     *            the transaction being validated
     * @param notifications
     *            the notifications of the transaction to validate
     *
     * @return validation status
     */
    IStatus validate(Transaction transaction, List<Notification> notifications);

    /**
     * A validator that validates as a {@link ReadWriteValidatorImpl} would and then, if that
     * found no error or cancellation, delegates to the {@link TransactionValidator} set in the
     * transaction options under {@link TransactionValidator#validatorOptionKey}.
     */
    public static class DelegatingValidator extends ReadWriteValidatorImpl {

        /**
         * The interface's validatorOptionKey reads this metadata. Reading that key therefore
         * initializes this class, and its static block registers the option. The cast in that
         * block requires the global registry to be a BasicTransactionOptionMetadataRegistry; any
         * other registry fails with a ClassCastException.
         */
        private static final Transaction.OptionMetadata validatorDelegateOption = new BasicTransactionOptionMetadata(
                "validator_delegate", false, true, TransactionValidator.class, null);

        static {
            // Register a transaction option for the delegating validator
            ((BasicTransactionOptionMetadataRegistry) Transaction.OptionMetadata.Registry.INSTANCE)
                    .register(validatorDelegateOption);
        }

        public DelegatingValidator() {
            super();
        }

        @Override
        public IStatus validate(Transaction transaction) {
            IStatus result = super.validate(transaction);

            // matches is true for either ERROR or CANCEL severity, so the delegate runs only after
            // the base validation reports OK, INFO or WARNING. The delegate's status then replaces
            // the base result.
            if (!result.matches(IStatus.ERROR | IStatus.CANCEL)) {
                Object delegate = transaction.getOptions().get(validatorOptionKey);

                // If the option is absent or holds another type, the base result is returned
                // unchanged.
                if (delegate instanceof TransactionValidator) {
                    List<Notification> notifications =
                            getNotificationsForValidation(transaction);

                    result = ((TransactionValidator) delegate).validate(transaction,
                            notifications);
                }
            }

            return result;
        }
    }
}

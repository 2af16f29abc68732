// Stand-in for the Kingdee Cosmic platform: the validators an operation plug-in adds.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();
    private final ExtendedDataEntity[] dataEntities;

    public AddValidatorsEventArgs(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }
}

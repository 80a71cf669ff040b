package garant.ru.interfaces;

import garant.ru.GarantActivity;

/** Makes the module of one view; registered in CreationDispatcher. */
public interface ModuleViewCreator {
    ModuleView createModuleView(GarantActivity activity);
}

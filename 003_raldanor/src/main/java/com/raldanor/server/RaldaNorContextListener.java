/*
 * Builds the server's shared instances once at startup and registers each under its class with
 * Utils.register, so other code fetches them with Utils.locate. Utils.init gets the web
 * application's real path and context path before any instance is created. A
 * LicenseConflictException while building the license manager is rethrown as IllegalStateException
 * with the same message, which fails the context start.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.LicenseChecker;
import com.raldanor.common.license.LicenseConflictException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicenseTable;
import com.raldanor.common.license.LicensedComponentTable;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.Performance;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.scheduler.ServiceScheduler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the server: sets the EF paths and registers the services that {@link Utils#locate} returns.
 */
public class RaldaNorContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        Utils.init(event.getServletContext().getRealPath("/"), event.getServletContext().getContextPath());
        Utils.register(DocParser.class, new DocParser());
        Utils.register(RaldaNor.class, new RaldaNor());
        Utils.register(ServiceDefinitionStore.class, new ServiceDefinitionStore());
        Utils.register(SpoolerRepository.class, new SpoolerRepository());
        Utils.register(AuthorizationManager.class, new AuthorizationManager());
        Utils.register(AuthenticationManager.class, new AuthenticationManager());
        Utils.register(ServiceScheduler.class, new ServiceScheduler());
        // The same session manager instance is both registered and added as a servlet context
        // listener, so the instance from Utils.locate is the one receiving container events.
        RaldaNorSessionManager sessions = new RaldaNorSessionManager();
        Utils.register(RaldaNorSessionManager.class, sessions);
        event.getServletContext().addListener(sessions);
        Utils.register(CacheManager.class, new CacheManager());
        Utils.register(Performance.class, new Performance());
        try {
            // Both tables are shared between the checker and the license manager.
            LicenseTable licenses = new LicenseTable();
            LicensedComponentTable components = new LicensedComponentTable();
            Utils.register(LicenseManager.class, new DefaultLicenseManager(licenses, new LicenseChecker(licenses, components), components));
        } catch (LicenseConflictException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Registered last, after the license manager.
        Utils.register(RaldaNorContext.class, new RaldaNorContext());
    }

    /**
     * No registered instance is stopped or released when the context shuts down.
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}

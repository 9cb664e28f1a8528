package com.ralnoro.commons.service.bootstrap.support;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;

/**
 * Stand-in for the commons library's bootstrap support: once the service is up, calls each {@link ServiceBootstrapper}
 * bean's {@code bootstrap()} on a thread of its own, through the bean so that {@code @Retryable} (class proxies)
 * applies.
 */
@Configuration
@EnableRetry(proxyTargetClass = true)
public class ServiceBootstrapRunner implements ApplicationListener<ApplicationReadyEvent>
{
    @Override
    public void onApplicationEvent(ApplicationReadyEvent event)
    {
        for (ServiceBootstrapper bootstrapper : event.getApplicationContext()
            .getBeansOfType(ServiceBootstrapper.class).values())
        {
            Thread thread = new Thread(bootstrapper::bootstrap, "bootstrap");
            thread.setDaemon(true);
            thread.start();
        }
    }
}

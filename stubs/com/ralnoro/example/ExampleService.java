package com.ralnoro.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * Example service that plays the host of this library: it brings in the commons stand-ins and provides the
 * {@link RestTemplate} that the bootstrap uses, rooted at the logon server (setting {@code logon.url}).
 */
@SpringBootApplication(scanBasePackages = { "com.ralnoro.example", "com.ralnoro.commons" })
public class ExampleService
{
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder, @Value("${logon.url}") String logonUrl)
    {
        return builder.rootUri(logonUrl).build();
    }

    public static void main(String[] args)
    {
        SpringApplication.run(ExampleService.class, args);
    }
}

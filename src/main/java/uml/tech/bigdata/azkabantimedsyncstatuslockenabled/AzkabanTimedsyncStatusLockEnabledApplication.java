/*
 * Starts the Spring Boot application with transaction management on and MyBatis mappers scanned
 * from the mapper package, so that the SyncRunner component runs its one-shot sync at startup and
 * then ends the process.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication
@EnableTransactionManagement
@MapperScan("uml.tech.bigdata.azkabantimedsyncstatuslockenabled.mapper")
public class AzkabanTimedsyncStatusLockEnabledApplication {

    public static void main(String[] args) {
        SpringApplication.run(AzkabanTimedsyncStatusLockEnabledApplication.class, args);
    }

}
